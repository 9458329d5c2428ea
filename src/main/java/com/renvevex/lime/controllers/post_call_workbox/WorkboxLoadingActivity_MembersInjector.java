/*
 * Fills the viewModelFactory field of a WorkboxLoadingActivity for Dagger. injectMembers gets a
 * factory from the stored Provider on each call and passes it to the static
 * injectViewModelFactory. That method assigns the field directly, so the field cannot be private;
 * create only wraps the constructor.
 */
package com.renvevex.lime.controllers.post_call_workbox;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxLoadingActivity_MembersInjector implements MembersInjector<WorkboxLoadingActivity> {
  private final Provider<WorkboxLoadingViewModel.Factory> viewModelFactoryProvider;

  public WorkboxLoadingActivity_MembersInjector(
      Provider<WorkboxLoadingViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxLoadingActivity> create(
      Provider<WorkboxLoadingViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxLoadingActivity_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxLoadingActivity instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WorkboxLoadingActivity instance,
      WorkboxLoadingViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
