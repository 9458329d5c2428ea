/*
 * Wraps InviteWorkboxParticipantViewModel_Factory behind the
 * InviteWorkboxParticipantViewModel.Factory interface, the type injected into
 * InviteWorkboxParticipantFragment. create(handle) delegates to get(handle), so each call builds a
 * new view model with that handle. The static create and createFactoryProvider both put one new
 * adapter in an InstanceFactory and differ only in the Provider type they declare.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class InviteWorkboxParticipantViewModel_Factory_Impl implements InviteWorkboxParticipantViewModel.Factory {
  private final InviteWorkboxParticipantViewModel_Factory delegateFactory;

  InviteWorkboxParticipantViewModel_Factory_Impl(
      InviteWorkboxParticipantViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public InviteWorkboxParticipantViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<InviteWorkboxParticipantViewModel.Factory> create(
      InviteWorkboxParticipantViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new InviteWorkboxParticipantViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<InviteWorkboxParticipantViewModel.Factory> createFactoryProvider(
      InviteWorkboxParticipantViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new InviteWorkboxParticipantViewModel_Factory_Impl(delegateFactory));
  }
}
