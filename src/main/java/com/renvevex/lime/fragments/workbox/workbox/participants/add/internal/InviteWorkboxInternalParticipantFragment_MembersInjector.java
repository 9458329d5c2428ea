/*
 * Sets the view-model factory on an InviteWorkboxInternalParticipantFragment from a Dagger
 * provider, which is read only when injectMembers runs, not when the injector is built through the
 * constructor or create.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.internal;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InviteWorkboxInternalParticipantFragment_MembersInjector implements MembersInjector<InviteWorkboxInternalParticipantFragment> {
  private final Provider<InviteWorkboxInternalParticipantViewModel.Factory> viewModelFactoryProvider;

  public InviteWorkboxInternalParticipantFragment_MembersInjector(
      Provider<InviteWorkboxInternalParticipantViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<InviteWorkboxInternalParticipantFragment> create(
      Provider<InviteWorkboxInternalParticipantViewModel.Factory> viewModelFactoryProvider) {
    return new InviteWorkboxInternalParticipantFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(InviteWorkboxInternalParticipantFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Static so the factory can be assigned without a provider; it writes the fragment's field
   * directly, so viewModelFactory has to stay non-private.
   */
  public static void injectViewModelFactory(InviteWorkboxInternalParticipantFragment instance,
      InviteWorkboxInternalParticipantViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
