/*
 * Supplies a media fragment with its view-model factory. injectMembers takes a factory from the
 * stored provider, and injectViewModelFactory assigns it straight to the fragment's field.
 */
package com.renvevex.lime.fragments.workbox.media;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxMediaFragment_MembersInjector implements MembersInjector<WorkboxMediaFragment> {
  private final Provider<WorkboxMediaViewModel.Factory> viewModelFactoryProvider;

  public WorkboxMediaFragment_MembersInjector(
      Provider<WorkboxMediaViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxMediaFragment> create(
      Provider<WorkboxMediaViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxMediaFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxMediaFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WorkboxMediaFragment instance,
      WorkboxMediaViewModel.Factory viewModelFactory) {
    // Direct field assignment means the fragment's viewModelFactory field cannot be private.
    instance.viewModelFactory = viewModelFactory;
  }
}
