/*
 * Exposes UpdateProcedureStateWorker_Factory through UpdateProcedureStateWorker.Factory, so
 * creation needs only a Context and WorkerParameters and the delegate supplies the repository. The
 * static create methods each produce a fresh adapter wrapped in an InstanceFactory, whose provider
 * then hands back that single adapter.
 */
package com.renvevex.lime.workbox.worker.procedures;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class UpdateProcedureStateWorker_Factory_Impl implements UpdateProcedureStateWorker.Factory {
  private final UpdateProcedureStateWorker_Factory delegateFactory;

  UpdateProcedureStateWorker_Factory_Impl(UpdateProcedureStateWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public UpdateProcedureStateWorker create(Context appContext, WorkerParameters params) {
    // Adds no logic of its own; any failure comes from the delegate or the worker constructor.
    return delegateFactory.get(appContext, params);
  }

  public static Provider<UpdateProcedureStateWorker.Factory> create(
      UpdateProcedureStateWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new UpdateProcedureStateWorker_Factory_Impl(delegateFactory));
  }

  /**
   * Differs from create only in returning dagger.internal.Provider.
   */
  public static dagger.internal.Provider<UpdateProcedureStateWorker.Factory> createFactoryProvider(
      UpdateProcedureStateWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new UpdateProcedureStateWorker_Factory_Impl(delegateFactory));
  }
}
