/*
 * Adapts UpdateWorkspaceWorkboxesInfoWorker_Factory to the worker's Factory interface:
 * create(context, params) forwards both values to the delegate's get, which adds the repository.
 * The static create and createFactoryProvider each wrap one new adapter in an InstanceFactory, so
 * the returned provider hands back that same adapter on every call. The two differ only in the
 * Provider type they declare.
 */
package com.renvevex.lime.worker.workers;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl implements UpdateWorkspaceWorkboxesInfoWorker.Factory {
  private final UpdateWorkspaceWorkboxesInfoWorker_Factory delegateFactory;

  UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl(
      UpdateWorkspaceWorkboxesInfoWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public UpdateWorkspaceWorkboxesInfoWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<UpdateWorkspaceWorkboxesInfoWorker.Factory> create(
      UpdateWorkspaceWorkboxesInfoWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<UpdateWorkspaceWorkboxesInfoWorker.Factory> createFactoryProvider(
      UpdateWorkspaceWorkboxesInfoWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl(delegateFactory));
  }
}
