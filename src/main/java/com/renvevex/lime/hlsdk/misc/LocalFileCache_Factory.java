/*
 * Dagger factory that builds a LocalFileCache from a Context and a CoroutineDispatcher, each
 * pulled from its provider on every get call, so each call makes a new instance. create wraps the
 * two providers, and newInstance builds one directly from ready values.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class LocalFileCache_Factory implements Factory<LocalFileCache> {
  private final Provider<Context> contextProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public LocalFileCache_Factory(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public LocalFileCache get() {
    // Providers are read at call time, not at construction.
    return newInstance(contextProvider.get(), ioDispatcherProvider.get());
  }

  public static LocalFileCache_Factory create(Provider<Context> contextProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new LocalFileCache_Factory(contextProvider, ioDispatcherProvider);
  }

  public static LocalFileCache newInstance(Context context, CoroutineDispatcher ioDispatcher) {
    return new LocalFileCache(context, ioDispatcher);
  }
}
