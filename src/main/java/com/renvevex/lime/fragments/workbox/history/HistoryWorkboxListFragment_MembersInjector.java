/*
 * Sets the view-model factory field on a history list fragment. injectMembers fetches a factory
 * from the stored provider and hands it to the static injectViewModelFactory, which writes the
 * field directly.
 */
package com.renvevex.lime.fragments.workbox.history;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HistoryWorkboxListFragment_MembersInjector implements MembersInjector<HistoryWorkboxListFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public HistoryWorkboxListFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<HistoryWorkboxListFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new HistoryWorkboxListFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(HistoryWorkboxListFragment instance) {
    // The provider is asked on each injection, so the fragment gets whatever instance it supplies
    // at that moment.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(HistoryWorkboxListFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
