/*
 * Creates UpdateSingleWorkboxWorker from a Context and WorkerParameters supplied at creation time,
 * plus a WorkboxRepository resolved from a stored provider. Because of the runtime arguments, it
 * does not implement Dagger's Factory. UpdateSingleWorkboxWorker_Factory_Impl wraps it to present
 * UpdateSingleWorkboxWorker.Factory.
 */
package com.renvevex.lime.workbox.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class UpdateSingleWorkboxWorker_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public UpdateSingleWorkboxWorker_Factory(Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  /**
   * The repository provider is queried for every worker built; if it returns a single instance,
   * all workers share one repository.
   */
  public UpdateSingleWorkboxWorker get(Context context, WorkerParameters workerParams) {
    return newInstance(context, workerParams, workboxRepositoryProvider.get());
  }

  public static UpdateSingleWorkboxWorker_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new UpdateSingleWorkboxWorker_Factory(workboxRepositoryProvider);
  }

  /**
   * Static path that takes the repository directly; the argument order matches the worker
   * constructor.
   */
  public static UpdateSingleWorkboxWorker newInstance(Context context,
      WorkerParameters workerParams, WorkboxRepository workboxRepository) {
    return new UpdateSingleWorkboxWorker(context, workerParams, workboxRepository);
  }
}
