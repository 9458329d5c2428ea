/*
 * Adapts WorkboxLoadingViewModel_Factory to the WorkboxLoadingViewModel.Factory interface, the
 * type held by the activity's injected field, by forwarding create to the delegate's get. Both
 * static methods wrap one new adapter in InstanceFactory, so each returned Provider hands back
 * that same instance. They differ only in the Provider type they return.
 */
package com.renvevex.lime.controllers.post_call_workbox;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxLoadingViewModel_Factory_Impl implements WorkboxLoadingViewModel.Factory {
  private final WorkboxLoadingViewModel_Factory delegateFactory;

  WorkboxLoadingViewModel_Factory_Impl(WorkboxLoadingViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxLoadingViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<WorkboxLoadingViewModel.Factory> create(
      WorkboxLoadingViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxLoadingViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WorkboxLoadingViewModel.Factory> createFactoryProvider(
      WorkboxLoadingViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxLoadingViewModel_Factory_Impl(delegateFactory));
  }
}
