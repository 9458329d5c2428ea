/*
 * Creates UpdateProcedureStateWorker instances, combining the run-time Context and
 * WorkerParameters with a WorkboxRepository fetched from a Provider. get resolves the provider and
 * delegates to newInstance, which performs the actual construction.
 */
package com.renvevex.lime.workbox.worker.procedures;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class UpdateProcedureStateWorker_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public UpdateProcedureStateWorker_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  /**
   * Calls the provider on every invocation, so the repository lookup waits until a worker is
   * actually built.
   */
  public UpdateProcedureStateWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, workboxRepositoryProvider.get());
  }

  public static UpdateProcedureStateWorker_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new UpdateProcedureStateWorker_Factory(workboxRepositoryProvider);
  }

  /**
   * Usable without a factory instance when the repository is already at hand.
   */
  public static UpdateProcedureStateWorker newInstance(Context appContext, WorkerParameters params,
      WorkboxRepository workboxRepository) {
    return new UpdateProcedureStateWorker(appContext, params, workboxRepository);
  }
}
