/*
 * Builds InviteWorkboxExternalParticipantViewModel instances that need an injected
 * WorkboxRepository and a SavedStateHandle known only at creation time. get pairs the caller's
 * handle with a repository taken from the provider at that moment. newInstance is the single place
 * the constructor is called.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.external;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class InviteWorkboxExternalParticipantViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public InviteWorkboxExternalParticipantViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  /**
   * The provider is queried on each call, not in the constructor, so the repository is fetched
   * lazily when a view model is created.
   */
  public InviteWorkboxExternalParticipantViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(workboxRepositoryProvider.get(), savedStateHandle);
  }

  public static InviteWorkboxExternalParticipantViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new InviteWorkboxExternalParticipantViewModel_Factory(workboxRepositoryProvider);
  }

  public static InviteWorkboxExternalParticipantViewModel newInstance(
      WorkboxRepository workboxRepository, SavedStateHandle savedStateHandle) {
    return new InviteWorkboxExternalParticipantViewModel(workboxRepository, savedStateHandle);
  }
}
