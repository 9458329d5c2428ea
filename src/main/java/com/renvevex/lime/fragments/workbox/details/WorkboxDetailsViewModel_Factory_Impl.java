/*
 * Wraps the details factory so it can be used through the WorkboxDetailsViewModel.Factory
 * interface, whose create takes only a SavedStateHandle. The constructor is package-private, so
 * code in other packages gets an adapter only through the static methods. Each of those returns an
 * InstanceFactory that always yields the single adapter built in that call.
 */
package com.renvevex.lime.fragments.workbox.details;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxDetailsViewModel_Factory_Impl implements WorkboxDetailsViewModel.Factory {
  private final WorkboxDetailsViewModel_Factory delegateFactory;

  WorkboxDetailsViewModel_Factory_Impl(WorkboxDetailsViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxDetailsViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<WorkboxDetailsViewModel.Factory> create(
      WorkboxDetailsViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxDetailsViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WorkboxDetailsViewModel.Factory> createFactoryProvider(
      WorkboxDetailsViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxDetailsViewModel_Factory_Impl(delegateFactory));
  }
}
