/*
 * Supplies a workbox selection fragment with its view-model factory. injectMembers takes one from
 * the stored provider, and injectViewModelFactory writes it into the fragment's field.
 */
package com.renvevex.lime.fragments.workbox.select;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SelectWorkboxFragment_MembersInjector implements MembersInjector<SelectWorkboxFragment> {
  private final Provider<SelectWorkboxViewModel.Factory> viewModelFactoryProvider;

  public SelectWorkboxFragment_MembersInjector(
      Provider<SelectWorkboxViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<SelectWorkboxFragment> create(
      Provider<SelectWorkboxViewModel.Factory> viewModelFactoryProvider) {
    return new SelectWorkboxFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(SelectWorkboxFragment instance) {
    // The provider is asked at each injection, so injecting a fragment again replaces its factory
    // with whatever the provider returns at that time.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(SelectWorkboxFragment instance,
      SelectWorkboxViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
