/*
 * Builds GssNetworkDataSource objects for Dagger from two providers, one for the network facade
 * and one for the message mapper. get() asks both on every call and passes the results to
 * newInstance, so each call constructs a new data source.
 */
package com.renvevex.lime.hlsdk.message.gss;

import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GssNetworkDataSource_Factory implements Factory<GssNetworkDataSource> {
  private final Provider<GssNetworkFacade> gssNetworkFacadeProvider;

  private final Provider<GssMessageMapper> messageMapperProvider;

  public GssNetworkDataSource_Factory(Provider<GssNetworkFacade> gssNetworkFacadeProvider,
      Provider<GssMessageMapper> messageMapperProvider) {
    this.gssNetworkFacadeProvider = gssNetworkFacadeProvider;
    this.messageMapperProvider = messageMapperProvider;
  }

  @Override
  public GssNetworkDataSource get() {
    // The facade is requested before the mapper, and both requests are repeated on every call
    // rather than reused.
    return newInstance(gssNetworkFacadeProvider.get(), messageMapperProvider.get());
  }

  public static GssNetworkDataSource_Factory create(
      Provider<GssNetworkFacade> gssNetworkFacadeProvider,
      Provider<GssMessageMapper> messageMapperProvider) {
    return new GssNetworkDataSource_Factory(gssNetworkFacadeProvider, messageMapperProvider);
  }

  public static GssNetworkDataSource newInstance(GssNetworkFacade gssNetworkFacade,
      GssMessageMapper messageMapper) {
    return new GssNetworkDataSource(gssNetworkFacade, messageMapper);
  }
}
