/*
 * Adapts GetAllWorkboxesWorker_Factory to GetAllWorkboxesWorker.Factory, the interface callers use
 * to create workers from a Context and WorkerParameters. Each static method builds one adapter and
 * wraps it in an InstanceFactory, so every lookup through the returned provider yields that same
 * adapter. Each create call on the adapter forwards to the delegate.
 */
package com.renvevex.lime.workbox.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class GetAllWorkboxesWorker_Factory_Impl implements GetAllWorkboxesWorker.Factory {
  private final GetAllWorkboxesWorker_Factory delegateFactory;

  /**
   * Package-private, so code outside this package obtains adapters only through the static
   * methods.
   */
  GetAllWorkboxesWorker_Factory_Impl(GetAllWorkboxesWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public GetAllWorkboxesWorker create(Context appContext, WorkerParameters workerParams) {
    // appContext becomes the delegate's context argument unchanged, and no checks are added here.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<GetAllWorkboxesWorker.Factory> create(
      GetAllWorkboxesWorker_Factory delegateFactory) {
    return InstanceFactory.create(new GetAllWorkboxesWorker_Factory_Impl(delegateFactory));
  }

  /**
   * Builds the same adapter as create, differing only in returning Dagger's internal Provider
   * type.
   */
  public static dagger.internal.Provider<GetAllWorkboxesWorker.Factory> createFactoryProvider(
      GetAllWorkboxesWorker_Factory delegateFactory) {
    return InstanceFactory.create(new GetAllWorkboxesWorker_Factory_Impl(delegateFactory));
  }
}
