/*
 * Builds UpdateWorkspaceWorkboxesInfoWorker from two run-time values, the app context and the
 * worker parameters, plus a WorkboxRepository. The repository is taken fresh from its provider on
 * each get call. It does not implement Dagger's Factory, because get needs those run-time
 * arguments. UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl wraps it to serve the worker's own
 * Factory interface.
 */
package com.renvevex.lime.worker.workers;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class UpdateWorkspaceWorkboxesInfoWorker_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public UpdateWorkspaceWorkboxesInfoWorker_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  public UpdateWorkspaceWorkboxesInfoWorker get(Context appContext,
      WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, workboxRepositoryProvider.get());
  }

  public static UpdateWorkspaceWorkboxesInfoWorker_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new UpdateWorkspaceWorkboxesInfoWorker_Factory(workboxRepositoryProvider);
  }

  public static UpdateWorkspaceWorkboxesInfoWorker newInstance(Context appContext,
      WorkerParameters workerParams, WorkboxRepository workboxRepository) {
    return new UpdateWorkspaceWorkboxesInfoWorker(appContext, workerParams, workboxRepository);
  }
}
