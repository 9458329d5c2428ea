/*
 * Creates AiChatNetworkDataSource objects from a GssNetworkFacade and a GssMessageMapper. get()
 * resolves both providers and delegates to newInstance, which calls the constructor, and create is
 * the static entry point for wrapping providers.
 */
package com.renvevex.lime.hlsdk.message.ai.data;

import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper;
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AiChatNetworkDataSource_Factory implements Factory<AiChatNetworkDataSource> {
  private final Provider<GssNetworkFacade> gssNetworkFacadeProvider;

  private final Provider<GssMessageMapper> messageMapperProvider;

  public AiChatNetworkDataSource_Factory(Provider<GssNetworkFacade> gssNetworkFacadeProvider,
      Provider<GssMessageMapper> messageMapperProvider) {
    this.gssNetworkFacadeProvider = gssNetworkFacadeProvider;
    this.messageMapperProvider = messageMapperProvider;
  }

  @Override
  public AiChatNetworkDataSource get() {
    return newInstance(gssNetworkFacadeProvider.get(), messageMapperProvider.get());
  }

  public static AiChatNetworkDataSource_Factory create(
      Provider<GssNetworkFacade> gssNetworkFacadeProvider,
      Provider<GssMessageMapper> messageMapperProvider) {
    return new AiChatNetworkDataSource_Factory(gssNetworkFacadeProvider, messageMapperProvider);
  }

  public static AiChatNetworkDataSource newInstance(GssNetworkFacade gssNetworkFacade,
      GssMessageMapper messageMapper) {
    return new AiChatNetworkDataSource(gssNetworkFacade, messageMapper);
  }
}
