/*
 * A Dagger factory that holds providers for a coroutine scope and a workbox client and builds a
 * WorkboxEventsProcessor from them. get() resolves both providers on every call. create wraps
 * given providers, and newInstance builds directly from values already resolved.
 */
package com.renvevex.lime.services;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class WorkboxEventsProcessor_Factory implements Factory<WorkboxEventsProcessor> {
  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<HLWorkboxClient> workboxManagerProvider;

  public WorkboxEventsProcessor_Factory(Provider<CoroutineScope> scopeProvider,
      Provider<HLWorkboxClient> workboxManagerProvider) {
    this.scopeProvider = scopeProvider;
    this.workboxManagerProvider = workboxManagerProvider;
  }

  @Override
  public WorkboxEventsProcessor get() {
    // Each call constructs a new processor, so whether the scope and client are shared depends on
    // how the providers are bound.
    return newInstance(scopeProvider.get(), workboxManagerProvider.get());
  }

  public static WorkboxEventsProcessor_Factory create(Provider<CoroutineScope> scopeProvider,
      Provider<HLWorkboxClient> workboxManagerProvider) {
    return new WorkboxEventsProcessor_Factory(scopeProvider, workboxManagerProvider);
  }

  /**
   * Lets callers that already hold the scope and client skip the providers.
   */
  public static WorkboxEventsProcessor newInstance(CoroutineScope scope,
      HLWorkboxClient workboxManager) {
    return new WorkboxEventsProcessor(scope, workboxManager);
  }
}
