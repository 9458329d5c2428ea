/*
 * Builds InCallViewModel instances for injection. get pulls a Context, a PictureWorker and a
 * LocalFileCache from their providers and passes them to newInstance, which calls the constructor.
 * create wraps the constructor, and newInstance can also be called directly with ready values.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;

import com.renvevex.lime.hlsdk.misc.LocalFileCache;
import com.renvevex.lime.hlsdk.misc.PictureWorker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InCallViewModel_Factory implements Factory<InCallViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<PictureWorker> pictureWorkerProvider;

  private final Provider<LocalFileCache> localFileCacheProvider;

  public InCallViewModel_Factory(Provider<Context> contextProvider,
      Provider<PictureWorker> pictureWorkerProvider,
      Provider<LocalFileCache> localFileCacheProvider) {
    this.contextProvider = contextProvider;
    this.pictureWorkerProvider = pictureWorkerProvider;
    this.localFileCacheProvider = localFileCacheProvider;
  }

  @Override
  public InCallViewModel get() {
    // The providers are queried on every call, and the constructor runs each time, so every get
    // returns a new view model.
    return newInstance(contextProvider.get(), pictureWorkerProvider.get(), localFileCacheProvider.get());
  }

  public static InCallViewModel_Factory create(Provider<Context> contextProvider,
      Provider<PictureWorker> pictureWorkerProvider,
      Provider<LocalFileCache> localFileCacheProvider) {
    return new InCallViewModel_Factory(contextProvider, pictureWorkerProvider, localFileCacheProvider);
  }

  public static InCallViewModel newInstance(Context context, PictureWorker pictureWorker,
      LocalFileCache localFileCache) {
    return new InCallViewModel(context, pictureWorker, localFileCache);
  }
}
