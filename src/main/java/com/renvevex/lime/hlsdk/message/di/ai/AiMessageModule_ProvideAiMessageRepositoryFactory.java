/*
 * Supplies a SendMessageRepository backed by an AiChatNetworkDataSource through
 * AiMessageModule.provideAiMessageRepository. It yields the same type as the GssMessageModule
 * send-repository factory but takes the AI chat data source instead of a GssNetworkDataSource.
 * Preconditions.checkNotNullFromProvides turns a null module result into a NullPointerException.
 */
package com.renvevex.lime.hlsdk.message.di.ai;

import com.renvevex.lime.hlsdk.message.SendMessageRepository;
import com.renvevex.lime.hlsdk.message.ai.data.AiChatNetworkDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AiMessageModule_ProvideAiMessageRepositoryFactory implements Factory<SendMessageRepository> {
  private final Provider<AiChatNetworkDataSource> networkDataSourceProvider;

  public AiMessageModule_ProvideAiMessageRepositoryFactory(
      Provider<AiChatNetworkDataSource> networkDataSourceProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
  }

  @Override
  public SendMessageRepository get() {
    return provideAiMessageRepository(networkDataSourceProvider.get());
  }

  public static AiMessageModule_ProvideAiMessageRepositoryFactory create(
      Provider<AiChatNetworkDataSource> networkDataSourceProvider) {
    return new AiMessageModule_ProvideAiMessageRepositoryFactory(networkDataSourceProvider);
  }

  public static SendMessageRepository provideAiMessageRepository(
      AiChatNetworkDataSource networkDataSource) {
    return Preconditions.checkNotNullFromProvides(AiMessageModule.provideAiMessageRepository(networkDataSource));
  }
}
