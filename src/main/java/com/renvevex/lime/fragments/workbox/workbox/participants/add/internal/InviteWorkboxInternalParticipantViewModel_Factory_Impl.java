/*
 * Lets code that holds only the InviteWorkboxInternalParticipantViewModel.Factory interface create
 * view models by handing in a SavedStateHandle. create(SavedStateHandle) forwards to
 * delegateFactory.get. The static methods each build one adapter and wrap it in Dagger's
 * InstanceFactory, so every get on the resulting provider returns that same adapter.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.internal;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class InviteWorkboxInternalParticipantViewModel_Factory_Impl implements InviteWorkboxInternalParticipantViewModel.Factory {
  private final InviteWorkboxInternalParticipantViewModel_Factory delegateFactory;

  InviteWorkboxInternalParticipantViewModel_Factory_Impl(
      InviteWorkboxInternalParticipantViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public InviteWorkboxInternalParticipantViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<InviteWorkboxInternalParticipantViewModel.Factory> create(InviteWorkboxInternalParticipantViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new InviteWorkboxInternalParticipantViewModel_Factory_Impl(delegateFactory));
  }

  /**
   * Same as the static create above, but returns dagger.internal.Provider for callers that require
   * that type.
   */
  public static dagger.internal.Provider<InviteWorkboxInternalParticipantViewModel.Factory> createFactoryProvider(InviteWorkboxInternalParticipantViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new InviteWorkboxInternalParticipantViewModel_Factory_Impl(delegateFactory));
  }
}
