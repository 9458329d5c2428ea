/*
 * Exposes WorkboxParticipantsViewModel_Factory as a WorkboxParticipantsViewModel.Factory, the type
 * that WorkboxParticipantsFragment_MembersInjector reads from its provider. create(handle)
 * forwards to the delegate. The two static methods each wrap a new adapter in an InstanceFactory,
 * giving a provider that returns that same adapter on every get.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxParticipantsViewModel_Factory_Impl implements WorkboxParticipantsViewModel.Factory {
  private final WorkboxParticipantsViewModel_Factory delegateFactory;

  /**
   * Package-private, so code outside this package obtains an adapter only through the static
   * create methods.
   */
  WorkboxParticipantsViewModel_Factory_Impl(WorkboxParticipantsViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxParticipantsViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<WorkboxParticipantsViewModel.Factory> create(
      WorkboxParticipantsViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxParticipantsViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WorkboxParticipantsViewModel.Factory> createFactoryProvider(
      WorkboxParticipantsViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxParticipantsViewModel_Factory_Impl(delegateFactory));
  }
}
