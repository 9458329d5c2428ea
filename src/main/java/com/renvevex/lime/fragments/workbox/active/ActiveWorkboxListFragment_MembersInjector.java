/*
 * Gives an active-workbox list fragment its view-model factory after the fragment exists, by
 * writing a field rather than using a constructor. Each injectMembers call asks the stored
 * provider for a factory and passes it to the static injectViewModelFactory. Whether that factory
 * is shared or new depends on how the provider is bound.
 */
package com.renvevex.lime.fragments.workbox.active;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActiveWorkboxListFragment_MembersInjector implements MembersInjector<ActiveWorkboxListFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ActiveWorkboxListFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ActiveWorkboxListFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ActiveWorkboxListFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ActiveWorkboxListFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ActiveWorkboxListFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    // Because this writes the field directly, the fragment's viewModelFactory must stay visible
    // within this package; making it private breaks this line.
    instance.viewModelFactory = viewModelFactory;
  }
}
