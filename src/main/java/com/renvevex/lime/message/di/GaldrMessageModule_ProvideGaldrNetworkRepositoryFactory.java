/*
 * Supplies the SendMessageRepository that GaldrMessageModule.provideGaldrNetworkRepository builds
 * from session data, the Galdr network data source, a picture worker, the local file cache and an
 * I/O coroutine dispatcher. The constructor only stores the five providers. Every get resolves
 * them in declaration order, calls the module method again, and passes the result through Dagger's
 * non-null check before returning it. Its inputs match those of
 * GaldrMessageModule_GetGaldrResourceRepositoryFactory, except for the added picture worker.
 */
package com.renvevex.lime.message.di;

import com.renvevex.lime.hlsdk.message.SendMessageRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource;
import com.renvevex.lime.hlsdk.misc.LocalFileCache;
import com.renvevex.lime.hlsdk.misc.PictureWorker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class GaldrMessageModule_ProvideGaldrNetworkRepositoryFactory implements Factory<SendMessageRepository> {
  private final Provider<SessionData> sessionDataProvider;

  private final Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider;

  private final Provider<PictureWorker> pictureWorkerProvider;

  private final Provider<LocalFileCache> localFileCacheProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public GaldrMessageModule_ProvideGaldrNetworkRepositoryFactory(
      Provider<SessionData> sessionDataProvider,
      Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider,
      Provider<PictureWorker> pictureWorkerProvider,
      Provider<LocalFileCache> localFileCacheProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.sessionDataProvider = sessionDataProvider;
    this.galdrNetworkDataSourceProvider = galdrNetworkDataSourceProvider;
    this.pictureWorkerProvider = pictureWorkerProvider;
    this.localFileCacheProvider = localFileCacheProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public SendMessageRepository get() {
    // Dependencies are resolved here rather than at construction, so a provider that cannot supply
    // its value only fails once a repository is actually requested.
    return provideGaldrNetworkRepository(sessionDataProvider.get(), galdrNetworkDataSourceProvider.get(), pictureWorkerProvider.get(), localFileCacheProvider.get(), ioDispatcherProvider.get());
  }

  public static GaldrMessageModule_ProvideGaldrNetworkRepositoryFactory create(
      Provider<SessionData> sessionDataProvider,
      Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider,
      Provider<PictureWorker> pictureWorkerProvider,
      Provider<LocalFileCache> localFileCacheProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new GaldrMessageModule_ProvideGaldrNetworkRepositoryFactory(sessionDataProvider, galdrNetworkDataSourceProvider, pictureWorkerProvider, localFileCacheProvider, ioDispatcherProvider);
  }

  public static SendMessageRepository provideGaldrNetworkRepository(SessionData sessionData,
      GaldrNetworkDataSource galdrNetworkDataSource, PictureWorker pictureWorker,
      LocalFileCache localFileCache, CoroutineDispatcher ioDispatcher) {
    // A null return from the module method throws a NullPointerException instead of yielding a
    // null repository.
    return Preconditions.checkNotNullFromProvides(GaldrMessageModule.provideGaldrNetworkRepository(sessionData, galdrNetworkDataSource, pictureWorker, localFileCache, ioDispatcher));
  }
}
