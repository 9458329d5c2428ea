/*
 * Supplies a LoadMessageRepository for AI chat by handing an AiChatNetworkDataSource, a
 * ResourceRepository and a GssMessageMapper to AiMessageModule.provideAiLoadMessageRepository. It
 * yields the same LoadMessageRepository type as the GssMessageModule load-repository factory, but
 * takes the AI chat data source in place of GssNetworkDataSource. get() resolves all three
 * providers on each call. Preconditions.checkNotNullFromProvides makes a null module result fail
 * with a NullPointerException.
 */
package com.renvevex.lime.hlsdk.message.di.ai;

import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.ai.data.AiChatNetworkDataSource;
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AiMessageModule_ProvideAiLoadMessageRepositoryFactory implements Factory<LoadMessageRepository> {
  private final Provider<AiChatNetworkDataSource> networkDataSourceProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  /**
   * Typed as GssMessageMapper, the same mapper type the GSS factories use, and passed to the
   * module under the name aiMessageMapper.
   */
  private final Provider<GssMessageMapper> aiMessageMapperProvider;

  public AiMessageModule_ProvideAiLoadMessageRepositoryFactory(
      Provider<AiChatNetworkDataSource> networkDataSourceProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<GssMessageMapper> aiMessageMapperProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.aiMessageMapperProvider = aiMessageMapperProvider;
  }

  @Override
  public LoadMessageRepository get() {
    return provideAiLoadMessageRepository(networkDataSourceProvider.get(), resourceRepositoryProvider.get(), aiMessageMapperProvider.get());
  }

  public static AiMessageModule_ProvideAiLoadMessageRepositoryFactory create(
      Provider<AiChatNetworkDataSource> networkDataSourceProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<GssMessageMapper> aiMessageMapperProvider) {
    return new AiMessageModule_ProvideAiLoadMessageRepositoryFactory(networkDataSourceProvider, resourceRepositoryProvider, aiMessageMapperProvider);
  }

  /**
   * Parameter order is data source, then resource repository, then mapper, unlike the GSS variant,
   * which starts with the resource repository.
   */
  public static LoadMessageRepository provideAiLoadMessageRepository(
      AiChatNetworkDataSource networkDataSource, ResourceRepository repository,
      GssMessageMapper aiMessageMapper) {
    return Preconditions.checkNotNullFromProvides(AiMessageModule.provideAiLoadMessageRepository(networkDataSource, repository, aiMessageMapper));
  }
}
