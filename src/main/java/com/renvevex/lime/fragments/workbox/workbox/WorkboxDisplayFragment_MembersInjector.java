/*
 * Gives WorkboxDisplayFragment its view-model factory. injectMembers asks the stored provider for
 * a WorkboxDisplayViewModel.Factory and passes it to the static injectViewModelFactory, which
 * writes it into the fragment's viewModelFactory field. That static method can also be called
 * directly with a factory already in hand.
 */
package com.renvevex.lime.fragments.workbox.workbox;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxDisplayFragment_MembersInjector implements MembersInjector<WorkboxDisplayFragment> {
  private final Provider<WorkboxDisplayViewModel.Factory> viewModelFactoryProvider;

  public WorkboxDisplayFragment_MembersInjector(
      Provider<WorkboxDisplayViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxDisplayFragment> create(
      Provider<WorkboxDisplayViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxDisplayFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxDisplayFragment instance) {
    // get() runs on every injection, so whether several fragments share one factory depends on the
    // provider passed to create.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WorkboxDisplayFragment instance,
      WorkboxDisplayViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
