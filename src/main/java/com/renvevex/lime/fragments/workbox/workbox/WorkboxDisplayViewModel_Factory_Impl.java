/*
 * Adapts WorkboxDisplayViewModel_Factory to the WorkboxDisplayViewModel.Factory interface;
 * create(handle) only forwards to the delegate's get(handle). The two static methods each wrap one
 * new adapter in an InstanceFactory so that it can be injected, such as into
 * WorkboxDisplayFragment through its members injector.
 */
package com.renvevex.lime.fragments.workbox.workbox;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxDisplayViewModel_Factory_Impl implements WorkboxDisplayViewModel.Factory {
  private final WorkboxDisplayViewModel_Factory delegateFactory;

  WorkboxDisplayViewModel_Factory_Impl(WorkboxDisplayViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxDisplayViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<WorkboxDisplayViewModel.Factory> create(
      WorkboxDisplayViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxDisplayViewModel_Factory_Impl(delegateFactory));
  }

  /**
   * Same as the static create above but declared as dagger.internal.Provider; both return a
   * provider holding one fixed adapter.
   */
  public static dagger.internal.Provider<WorkboxDisplayViewModel.Factory> createFactoryProvider(
      WorkboxDisplayViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxDisplayViewModel_Factory_Impl(delegateFactory));
  }
}
