/*
 * Adapts ForwardProcedureToWorkboxWorker_Factory to the worker's own Factory interface, so code
 * that knows only that interface can create workers while the repository lookup stays in the
 * delegate. Both static methods wrap one new adapter in an InstanceFactory, giving a provider that
 * returns that same adapter each time.
 */
package com.renvevex.lime.workbox.worker.procedures;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class ForwardProcedureToWorkboxWorker_Factory_Impl implements ForwardProcedureToWorkboxWorker.Factory {
  private final ForwardProcedureToWorkboxWorker_Factory delegateFactory;

  /**
   * Package-private, so outside code obtains the adapter through the static create methods.
   */
  ForwardProcedureToWorkboxWorker_Factory_Impl(
      ForwardProcedureToWorkboxWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ForwardProcedureToWorkboxWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<ForwardProcedureToWorkboxWorker.Factory> create(
      ForwardProcedureToWorkboxWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new ForwardProcedureToWorkboxWorker_Factory_Impl(delegateFactory));
  }

  /**
   * Same result as create, typed as Dagger's own Provider instead of javax.inject.Provider.
   */
  public static dagger.internal.Provider<ForwardProcedureToWorkboxWorker.Factory> createFactoryProvider(
      ForwardProcedureToWorkboxWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new ForwardProcedureToWorkboxWorker_Factory_Impl(delegateFactory));
  }
}
