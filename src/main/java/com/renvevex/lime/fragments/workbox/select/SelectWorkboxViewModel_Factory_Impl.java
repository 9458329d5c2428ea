/*
 * Exposes the selection view-model factory through the SelectWorkboxViewModel.Factory interface.
 * create(handle) forwards to the delegate's get(handle), which builds a new view model each time.
 */
package com.renvevex.lime.fragments.workbox.select;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class SelectWorkboxViewModel_Factory_Impl implements SelectWorkboxViewModel.Factory {
  private final SelectWorkboxViewModel_Factory delegateFactory;

  SelectWorkboxViewModel_Factory_Impl(SelectWorkboxViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SelectWorkboxViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<SelectWorkboxViewModel.Factory> create(
      SelectWorkboxViewModel_Factory delegateFactory) {
    // Wrapping the adapter in InstanceFactory makes the returned provider hand back this same
    // wrapper on every get(). createFactoryProvider does the same for Dagger's internal Provider
    // type.
    return InstanceFactory.create(new SelectWorkboxViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<SelectWorkboxViewModel.Factory> createFactoryProvider(
      SelectWorkboxViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new SelectWorkboxViewModel_Factory_Impl(delegateFactory));
  }
}
