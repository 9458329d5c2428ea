/*
 * Gives a workbox details fragment its details view-model factory after construction.
 * injectMembers takes a factory from the stored provider on each call and hands it to the static
 * injectViewModelFactory, which only assigns the field.
 */
package com.renvevex.lime.fragments.workbox.details;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxDetailsFragment_MembersInjector implements MembersInjector<WorkboxDetailsFragment> {
  private final Provider<WorkboxDetailsViewModel.Factory> viewModelFactoryProvider;

  public WorkboxDetailsFragment_MembersInjector(
      Provider<WorkboxDetailsViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxDetailsFragment> create(
      Provider<WorkboxDetailsViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxDetailsFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxDetailsFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WorkboxDetailsFragment instance,
      WorkboxDetailsViewModel.Factory viewModelFactory) {
    // This is a direct field write, so the fragment's viewModelFactory must be reachable from this
    // package and cannot be private.
    instance.viewModelFactory = viewModelFactory;
  }
}
