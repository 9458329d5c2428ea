/*
 * Supplies a LoadMessageRepository by resolving a ResourceRepository, a GssNetworkDataSource and a
 * GssMessageMapper and passing them to GssMessageModule.provideGssLoadMessageRepository. get()
 * fetches all three from their providers on each call. The static provideGssLoadMessageRepository
 * lets the same module method be used with values already in hand. The module's result goes
 * through Preconditions.checkNotNullFromProvides, so a null return fails at once with a
 * NullPointerException instead of reaching callers.
 */
package com.renvevex.lime.hlsdk.message.di;

import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper;
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GssMessageModule_ProvideGssLoadMessageRepositoryFactory implements Factory<LoadMessageRepository> {
  private final Provider<ResourceRepository> repositoryProvider;

  private final Provider<GssNetworkDataSource> networkDataSourceProvider;

  private final Provider<GssMessageMapper> messageMapperProvider;

  public GssMessageModule_ProvideGssLoadMessageRepositoryFactory(
      Provider<ResourceRepository> repositoryProvider,
      Provider<GssNetworkDataSource> networkDataSourceProvider,
      Provider<GssMessageMapper> messageMapperProvider) {
    this.repositoryProvider = repositoryProvider;
    this.networkDataSourceProvider = networkDataSourceProvider;
    this.messageMapperProvider = messageMapperProvider;
  }

  @Override
  public LoadMessageRepository get() {
    return provideGssLoadMessageRepository(repositoryProvider.get(), networkDataSourceProvider.get(), messageMapperProvider.get());
  }

  public static GssMessageModule_ProvideGssLoadMessageRepositoryFactory create(
      Provider<ResourceRepository> repositoryProvider,
      Provider<GssNetworkDataSource> networkDataSourceProvider,
      Provider<GssMessageMapper> messageMapperProvider) {
    return new GssMessageModule_ProvideGssLoadMessageRepositoryFactory(repositoryProvider, networkDataSourceProvider, messageMapperProvider);
  }

  public static LoadMessageRepository provideGssLoadMessageRepository(
      ResourceRepository repository, GssNetworkDataSource networkDataSource,
      GssMessageMapper messageMapper) {
    // The declared type is the LoadMessageRepository interface, and which implementation comes
    // back is decided inside GssMessageModule.
    return Preconditions.checkNotNullFromProvides(GssMessageModule.provideGssLoadMessageRepository(repository, networkDataSource, messageMapper));
  }
}
