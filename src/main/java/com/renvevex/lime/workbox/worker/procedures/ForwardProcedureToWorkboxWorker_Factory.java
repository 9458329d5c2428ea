/*
 * Builds ForwardProcedureToWorkboxWorker objects by pairing the Context and WorkerParameters
 * supplied at call time with a WorkboxRepository drawn from an injected Provider. The instance get
 * resolves the provider and hands off to the static newInstance, so both ways of getting a worker
 * construct it the same way.
 */
package com.renvevex.lime.workbox.worker.procedures;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class ForwardProcedureToWorkboxWorker_Factory {
  /**
   * Queried once per get call, so each worker receives whatever the provider returns at that
   * moment; nothing is cached here.
   */
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public ForwardProcedureToWorkboxWorker_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  public ForwardProcedureToWorkboxWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, workboxRepositoryProvider.get());
  }

  public static ForwardProcedureToWorkboxWorker_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new ForwardProcedureToWorkboxWorker_Factory(workboxRepositoryProvider);
  }

  /**
   * Static, so callers that already hold a repository can build the worker without a factory or
   * provider.
   */
  public static ForwardProcedureToWorkboxWorker newInstance(Context appContext,
      WorkerParameters params, WorkboxRepository workboxRepository) {
    return new ForwardProcedureToWorkboxWorker(appContext, params, workboxRepository);
  }
}
