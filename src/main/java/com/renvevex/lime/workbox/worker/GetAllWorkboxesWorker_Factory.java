/*
 * Builds GetAllWorkboxesWorker instances that need both runtime WorkManager arguments and injected
 * dependencies. Because Context and WorkerParameters exist only when a worker is created, this
 * class does not implement Dagger's Factory. Instead, get takes those two values as arguments and
 * resolves the repository, HLWorkboxClient and settings holder from stored providers.
 * GetAllWorkboxesWorker_Factory_Impl wraps this class to expose it through the worker's own
 * Factory interface.
 */
package com.renvevex.lime.workbox.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.workbox.WorkboxRepository;
import com.renvevex.lime.workbox.util.WorkboxSettingsHolder;

import javax.inject.Provider;

public final class GetAllWorkboxesWorker_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<HLWorkboxClient> hlWorkboxClientProvider;

  private final Provider<WorkboxSettingsHolder> workboxSettingsHolderProvider;

  public GetAllWorkboxesWorker_Factory(Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<HLWorkboxClient> hlWorkboxClientProvider,
      Provider<WorkboxSettingsHolder> workboxSettingsHolderProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.hlWorkboxClientProvider = hlWorkboxClientProvider;
    this.workboxSettingsHolderProvider = workboxSettingsHolderProvider;
  }

  /**
   * Runtime arguments come first and injected values follow, matching the worker constructor. The
   * three providers are queried on every call, so each new worker receives whatever each provider
   * returns at that moment.
   */
  public GetAllWorkboxesWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, workboxRepositoryProvider.get(), hlWorkboxClientProvider.get(), workboxSettingsHolderProvider.get());
  }

  public static GetAllWorkboxesWorker_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<HLWorkboxClient> hlWorkboxClientProvider,
      Provider<WorkboxSettingsHolder> workboxSettingsHolderProvider) {
    return new GetAllWorkboxesWorker_Factory(workboxRepositoryProvider, hlWorkboxClientProvider, workboxSettingsHolderProvider);
  }

  /**
   * Static path for building a worker when all five values are already available. Keep the
   * argument order aligned with the GetAllWorkboxesWorker constructor, since get() passes values
   * by position.
   */
  public static GetAllWorkboxesWorker newInstance(Context context, WorkerParameters workerParams,
      WorkboxRepository workboxRepository, HLWorkboxClient hlWorkboxClient,
      WorkboxSettingsHolder workboxSettingsHolder) {
    return new GetAllWorkboxesWorker(context, workerParams, workboxRepository, hlWorkboxClient, workboxSettingsHolder);
  }
}
