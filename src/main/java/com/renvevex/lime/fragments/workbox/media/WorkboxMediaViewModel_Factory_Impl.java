/*
 * Adapts the media view-model factory to the WorkboxMediaViewModel.Factory interface:
 * create(handle) delegates to the wrapped factory's get(handle).
 */
package com.renvevex.lime.fragments.workbox.media;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxMediaViewModel_Factory_Impl implements WorkboxMediaViewModel.Factory {
  private final WorkboxMediaViewModel_Factory delegateFactory;

  WorkboxMediaViewModel_Factory_Impl(WorkboxMediaViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxMediaViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<WorkboxMediaViewModel.Factory> create(
      WorkboxMediaViewModel_Factory delegateFactory) {
    // InstanceFactory returns this single wrapper from every get(), so all injection sites share
    // one factory object. The two static methods differ only in the Provider type they return.
    return InstanceFactory.create(new WorkboxMediaViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WorkboxMediaViewModel.Factory> createFactoryProvider(
      WorkboxMediaViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxMediaViewModel_Factory_Impl(delegateFactory));
  }
}
