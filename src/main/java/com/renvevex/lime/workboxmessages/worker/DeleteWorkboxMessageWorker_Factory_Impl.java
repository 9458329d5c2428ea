/*
 * Implements DeleteWorkboxMessageWorker.Factory by forwarding to a
 * DeleteWorkboxMessageWorker_Factory, so callers pass only the Context and WorkerParameters. The
 * static methods each create a new adapter and wrap it with InstanceFactory, whose provider
 * returns that same adapter every time it is queried.
 */
package com.renvevex.lime.workboxmessages.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class DeleteWorkboxMessageWorker_Factory_Impl implements DeleteWorkboxMessageWorker.Factory {
  private final DeleteWorkboxMessageWorker_Factory delegateFactory;

  DeleteWorkboxMessageWorker_Factory_Impl(DeleteWorkboxMessageWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public DeleteWorkboxMessageWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<DeleteWorkboxMessageWorker.Factory> create(
      DeleteWorkboxMessageWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new DeleteWorkboxMessageWorker_Factory_Impl(delegateFactory));
  }

  /**
   * Returns the same wrapper as create, typed as dagger.internal.Provider.
   */
  public static dagger.internal.Provider<DeleteWorkboxMessageWorker.Factory> createFactoryProvider(
      DeleteWorkboxMessageWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new DeleteWorkboxMessageWorker_Factory_Impl(delegateFactory));
  }
}
