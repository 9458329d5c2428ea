/*
 * Dagger factory that builds HLWorkboxManager from four providers: a workbox client, a coroutine
 * scope, a Context and a PictureWorker. get() asks each provider for its value at call time and
 * passes the values to newInstance, so every call constructs a new manager. create wires up the
 * providers in advance, and newInstance lets callers build a manager directly from ready-made
 * dependencies.
 */
package com.renvevex.lime.misc.field_bit;

import android.content.Context;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.hlsdk.misc.PictureWorker;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class HLWorkboxManager_Factory implements Factory<HLWorkboxManager> {
  private final Provider<HLWorkboxClient> workboxClientProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PictureWorker> pictureWorkerProvider;

  public HLWorkboxManager_Factory(Provider<HLWorkboxClient> workboxClientProvider,
      Provider<CoroutineScope> scopeProvider, Provider<Context> contextProvider,
      Provider<PictureWorker> pictureWorkerProvider) {
    this.workboxClientProvider = workboxClientProvider;
    this.scopeProvider = scopeProvider;
    this.contextProvider = contextProvider;
    this.pictureWorkerProvider = pictureWorkerProvider;
  }

  @Override
  public HLWorkboxManager get() {
    // Providers are queried in constructor-argument order, so any change to HLWorkboxManager's
    // constructor must be mirrored here and in newInstance.
    return newInstance(workboxClientProvider.get(), scopeProvider.get(), contextProvider.get(), pictureWorkerProvider.get());
  }

  public static HLWorkboxManager_Factory create(
      Provider<HLWorkboxClient> workboxClientProvider, Provider<CoroutineScope> scopeProvider,
      Provider<Context> contextProvider, Provider<PictureWorker> pictureWorkerProvider) {
    return new HLWorkboxManager_Factory(workboxClientProvider, scopeProvider, contextProvider, pictureWorkerProvider);
  }

  public static HLWorkboxManager newInstance(HLWorkboxClient workboxClient,
      CoroutineScope scope, Context context, PictureWorker pictureWorker) {
    return new HLWorkboxManager(workboxClient, scope, context, pictureWorker);
  }
}
