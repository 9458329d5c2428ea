/*
 * Builds InviteWorkboxInternalParticipantViewModel instances from an injected WorkboxRepository
 * plus a SavedStateHandle that the caller supplies at creation time. get fetches the repository
 * from the provider and passes both values to newInstance, the one place the constructor is
 * invoked.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.internal;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class InviteWorkboxInternalParticipantViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public InviteWorkboxInternalParticipantViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  /**
   * The repository is taken from the provider on each call rather than held, so it is resolved
   * only when a view model is actually made.
   */
  public InviteWorkboxInternalParticipantViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(workboxRepositoryProvider.get(), savedStateHandle);
  }

  public static InviteWorkboxInternalParticipantViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new InviteWorkboxInternalParticipantViewModel_Factory(workboxRepositoryProvider);
  }

  public static InviteWorkboxInternalParticipantViewModel newInstance(
      WorkboxRepository workboxRepository, SavedStateHandle savedStateHandle) {
    return new InviteWorkboxInternalParticipantViewModel(workboxRepository, savedStateHandle);
  }
}
