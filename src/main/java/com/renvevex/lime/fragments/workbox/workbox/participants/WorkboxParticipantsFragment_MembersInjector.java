/*
 * Gives WorkboxParticipantsFragment its view-model factory. injectMembers fetches a
 * WorkboxParticipantsViewModel.Factory from the stored provider and assigns it to the fragment's
 * viewModelFactory field via injectViewModelFactory. Until injection runs, that field keeps its
 * default null.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxParticipantsFragment_MembersInjector implements MembersInjector<WorkboxParticipantsFragment> {
  private final Provider<WorkboxParticipantsViewModel.Factory> viewModelFactoryProvider;

  public WorkboxParticipantsFragment_MembersInjector(
      Provider<WorkboxParticipantsViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxParticipantsFragment> create(
      Provider<WorkboxParticipantsViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxParticipantsFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxParticipantsFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Needs no provider: it writes the given factory straight into the field, so it can be called
   * with any chosen factory.
   */
  public static void injectViewModelFactory(WorkboxParticipantsFragment instance,
      WorkboxParticipantsViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
