/*
 * Adapts the concrete factory to the InviteWorkboxExternalParticipantViewModel.Factory interface,
 * so code holding only that interface can create a view model by passing a SavedStateHandle.
 * create(SavedStateHandle) forwards to delegateFactory.get. Each static method wraps one new
 * adapter in Dagger's InstanceFactory, so the returned provider hands back that same adapter on
 * every get.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.external;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class InviteWorkboxExternalParticipantViewModel_Factory_Impl implements InviteWorkboxExternalParticipantViewModel.Factory {
  private final InviteWorkboxExternalParticipantViewModel_Factory delegateFactory;

  InviteWorkboxExternalParticipantViewModel_Factory_Impl(
      InviteWorkboxExternalParticipantViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public InviteWorkboxExternalParticipantViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<InviteWorkboxExternalParticipantViewModel.Factory> create(InviteWorkboxExternalParticipantViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new InviteWorkboxExternalParticipantViewModel_Factory_Impl(delegateFactory));
  }

  /**
   * Same as the static create above, but typed as dagger.internal.Provider for callers that need
   * that provider type.
   */
  public static dagger.internal.Provider<InviteWorkboxExternalParticipantViewModel.Factory> createFactoryProvider(InviteWorkboxExternalParticipantViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new InviteWorkboxExternalParticipantViewModel_Factory_Impl(delegateFactory));
  }
}
