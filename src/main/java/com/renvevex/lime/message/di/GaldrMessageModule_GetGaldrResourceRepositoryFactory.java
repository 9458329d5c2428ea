/*
 * Supplies a ResourceRepository by resolving session data, the Galdr network data source, the
 * local file cache and an I/O coroutine dispatcher from their providers. It then passes them to
 * GaldrMessageModule.getGaldrResourceRepository. Nothing is resolved when the factory is built.
 * Every get call pulls all four providers in that order and invokes the module method again, and
 * this class itself caches nothing.
 */
package com.renvevex.lime.message.di;

import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource;
import com.renvevex.lime.hlsdk.misc.LocalFileCache;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class GaldrMessageModule_GetGaldrResourceRepositoryFactory implements Factory<ResourceRepository> {
  private final Provider<SessionData> sessionDataProvider;

  private final Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider;

  private final Provider<LocalFileCache> localFileCacheProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public GaldrMessageModule_GetGaldrResourceRepositoryFactory(
      Provider<SessionData> sessionDataProvider,
      Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider,
      Provider<LocalFileCache> localFileCacheProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.sessionDataProvider = sessionDataProvider;
    this.galdrNetworkDataSourceProvider = galdrNetworkDataSourceProvider;
    this.localFileCacheProvider = localFileCacheProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public ResourceRepository get() {
    return getGaldrResourceRepository(sessionDataProvider.get(), galdrNetworkDataSourceProvider.get(), localFileCacheProvider.get(), ioDispatcherProvider.get());
  }

  /**
   * Static counterpart of the constructor; it stores the providers and performs no lookup.
   */
  public static GaldrMessageModule_GetGaldrResourceRepositoryFactory create(
      Provider<SessionData> sessionDataProvider,
      Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider,
      Provider<LocalFileCache> localFileCacheProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new GaldrMessageModule_GetGaldrResourceRepositoryFactory(sessionDataProvider, galdrNetworkDataSourceProvider, localFileCacheProvider, ioDispatcherProvider);
  }

  public static ResourceRepository getGaldrResourceRepository(SessionData sessionData,
      GaldrNetworkDataSource galdrNetworkDataSource, LocalFileCache localFileCache,
      CoroutineDispatcher ioDispatcher) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a missing repository fails here instead of at its first use.
    return Preconditions.checkNotNullFromProvides(GaldrMessageModule.getGaldrResourceRepository(sessionData, galdrNetworkDataSource, localFileCache, ioDispatcher));
  }
}
