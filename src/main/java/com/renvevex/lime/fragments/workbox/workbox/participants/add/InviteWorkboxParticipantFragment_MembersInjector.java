/*
 * Gives InviteWorkboxParticipantFragment its InviteWorkboxParticipantViewModel.Factory.
 * injectMembers gets one from the stored provider and hands it to the static
 * injectViewModelFactory, which writes the fragment's viewModelFactory field. That factory's
 * create takes a SavedStateHandle and returns a view model built for it.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InviteWorkboxParticipantFragment_MembersInjector implements MembersInjector<InviteWorkboxParticipantFragment> {
  private final Provider<InviteWorkboxParticipantViewModel.Factory> viewModelFactoryProvider;

  public InviteWorkboxParticipantFragment_MembersInjector(
      Provider<InviteWorkboxParticipantViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<InviteWorkboxParticipantFragment> create(
      Provider<InviteWorkboxParticipantViewModel.Factory> viewModelFactoryProvider) {
    return new InviteWorkboxParticipantFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(InviteWorkboxParticipantFragment instance) {
    // The provider is queried on every call, so injecting two fragments calls get twice.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(InviteWorkboxParticipantFragment instance,
      InviteWorkboxParticipantViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
