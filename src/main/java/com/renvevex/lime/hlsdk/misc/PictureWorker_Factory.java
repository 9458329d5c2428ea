/*
 * Dagger factory that builds a PictureWorker from a Context and a CoroutineDispatcher, each pulled
 * from its provider on every get call, so each call makes a new instance. create wraps the two
 * providers, and newInstance builds one directly from ready values.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class PictureWorker_Factory implements Factory<PictureWorker> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public PictureWorker_Factory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public PictureWorker get() {
    // Providers are read at call time, not at construction.
    return newInstance(contextProvider.get(), ioDispatcherProvider.get());
  }

  public static PictureWorker_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new PictureWorker_Factory(contextProvider, ioDispatcherProvider);
  }

  public static PictureWorker newInstance(Context context, CoroutineDispatcher ioDispatcher) {
    return new PictureWorker(context, ioDispatcher);
  }
}
