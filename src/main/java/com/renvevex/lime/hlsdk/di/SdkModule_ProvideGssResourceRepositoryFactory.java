/*
 * Builds a ResourceRepository from a GssNetworkDataSource and a LocalFileCache by resolving both
 * providers on each get() call and passing them to SdkModule.provideGssResourceRepository. Unlike
 * the dependency-free factories, each create() call makes a new instance bound to the providers it
 * is given. The result is null-checked before it is returned.
 */
package com.renvevex.lime.hlsdk.di;

import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource;
import com.renvevex.lime.hlsdk.misc.LocalFileCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SdkModule_ProvideGssResourceRepositoryFactory implements Factory<ResourceRepository> {
  /**
   * Both dependencies are held as providers rather than values, so neither is resolved until get()
   * runs.
   */
  private final Provider<GssNetworkDataSource> networkDataSourceProvider;

  private final Provider<LocalFileCache> localFileCacheProvider;

  public SdkModule_ProvideGssResourceRepositoryFactory(
      Provider<GssNetworkDataSource> networkDataSourceProvider,
      Provider<LocalFileCache> localFileCacheProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
    this.localFileCacheProvider = localFileCacheProvider;
  }

  @Override
  public ResourceRepository get() {
    // The network data source is fetched before the file cache, in the same order as the module
    // method's parameters.
    return provideGssResourceRepository(networkDataSourceProvider.get(), localFileCacheProvider.get());
  }

  public static SdkModule_ProvideGssResourceRepositoryFactory create(
      Provider<GssNetworkDataSource> networkDataSourceProvider,
      Provider<LocalFileCache> localFileCacheProvider) {
    return new SdkModule_ProvideGssResourceRepositoryFactory(networkDataSourceProvider, localFileCacheProvider);
  }

  public static ResourceRepository provideGssResourceRepository(
      GssNetworkDataSource networkDataSource, LocalFileCache localFileCache) {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideGssResourceRepository(networkDataSource, localFileCache));
  }
}
