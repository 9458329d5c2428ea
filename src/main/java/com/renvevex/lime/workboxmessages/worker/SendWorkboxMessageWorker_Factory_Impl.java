/*
 * Wraps SendWorkboxMessageWorker_Factory so it satisfies SendWorkboxMessageWorker.Factory, which
 * means callers supply just a Context and WorkerParameters. Both static methods yield an
 * InstanceFactory holding one new adapter, and that provider returns it on every request.
 */
package com.renvevex.lime.workboxmessages.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

public final class SendWorkboxMessageWorker_Factory_Impl implements SendWorkboxMessageWorker.Factory {
  private final SendWorkboxMessageWorker_Factory delegateFactory;

  /**
   * Package-private constructor; instances come from create or createFactoryProvider.
   */
  SendWorkboxMessageWorker_Factory_Impl(SendWorkboxMessageWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SendWorkboxMessageWorker create(Context appContext, WorkerParameters params) {
    return delegateFactory.get(appContext, params);
  }

  public static Provider<SendWorkboxMessageWorker.Factory> create(
      SendWorkboxMessageWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new SendWorkboxMessageWorker_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<SendWorkboxMessageWorker.Factory> createFactoryProvider(
      SendWorkboxMessageWorker_Factory delegateFactory) {
    return dagger.internal.InstanceFactory.create(new SendWorkboxMessageWorker_Factory_Impl(delegateFactory));
  }
}
