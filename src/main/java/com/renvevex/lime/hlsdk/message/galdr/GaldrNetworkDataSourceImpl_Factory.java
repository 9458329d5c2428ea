/*
 * Supplies GaldrNetworkDataSourceImpl objects through Dagger's Factory interface: get() asks the
 * stored HLNetworkFacade provider on every call and hands the result to newInstance. Each call
 * therefore yields a new data source, and whether the facade is shared depends only on the
 * provider.
 */
package com.renvevex.lime.hlsdk.message.galdr;

import com.renvevex.lime.hlsdk.client.HLNetworkFacade;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GaldrNetworkDataSourceImpl_Factory implements Factory<GaldrNetworkDataSourceImpl> {
  private final Provider<HLNetworkFacade> hlNetworkFacadeProvider;

  public GaldrNetworkDataSourceImpl_Factory(Provider<HLNetworkFacade> hlNetworkFacadeProvider) {
    this.hlNetworkFacadeProvider = hlNetworkFacadeProvider;
  }

  @Override
  public GaldrNetworkDataSourceImpl get() {
    return newInstance(hlNetworkFacadeProvider.get());
  }

  public static GaldrNetworkDataSourceImpl_Factory create(
      Provider<HLNetworkFacade> hlNetworkFacadeProvider) {
    return new GaldrNetworkDataSourceImpl_Factory(hlNetworkFacadeProvider);
  }

  public static GaldrNetworkDataSourceImpl newInstance(HLNetworkFacade hlNetworkFacade) {
    return new GaldrNetworkDataSourceImpl(hlNetworkFacade);
  }
}
