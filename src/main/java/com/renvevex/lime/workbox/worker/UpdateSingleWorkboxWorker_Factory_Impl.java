/*
 * Presents UpdateSingleWorkboxWorker_Factory as UpdateSingleWorkboxWorker.Factory. Both static
 * methods build one adapter around the given delegate and wrap it in an InstanceFactory, whose
 * get() always hands back that adapter. Worker creation itself is delegated.
 */
package com.renvevex.lime.workbox.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class UpdateSingleWorkboxWorker_Factory_Impl implements UpdateSingleWorkboxWorker.Factory {
  private final UpdateSingleWorkboxWorker_Factory delegateFactory;

  /**
   * Package-private; code outside this package obtains adapters through the static methods.
   */
  UpdateSingleWorkboxWorker_Factory_Impl(UpdateSingleWorkboxWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public UpdateSingleWorkboxWorker create(Context appContext, WorkerParameters workerParams) {
    // Holds no state and adds no checks, so null or invalid parameters reach the worker
    // constructor as given.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<UpdateSingleWorkboxWorker.Factory> create(
      UpdateSingleWorkboxWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UpdateSingleWorkboxWorker_Factory_Impl(delegateFactory));
  }

  /**
   * Produces an adapter identical to create's and differs only in the declared Provider type it
   * returns.
   */
  public static dagger.internal.Provider<UpdateSingleWorkboxWorker.Factory> createFactoryProvider(
      UpdateSingleWorkboxWorker_Factory delegateFactory) {
    return InstanceFactory.create(new UpdateSingleWorkboxWorker_Factory_Impl(delegateFactory));
  }
}
