/*
 * Builds InviteWorkboxParticipantViewModel from a WorkboxRepository and a SavedStateHandle. The
 * repository comes from a provider that is read each time get(handle) runs. The handle is passed
 * in by InviteWorkboxParticipantViewModel_Factory_Impl. newInstance does the construction and also
 * serves callers that already hold a repository.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class InviteWorkboxParticipantViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public InviteWorkboxParticipantViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  public InviteWorkboxParticipantViewModel get(SavedStateHandle handle) {
    return newInstance(workboxRepositoryProvider.get(), handle);
  }

  public static InviteWorkboxParticipantViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new InviteWorkboxParticipantViewModel_Factory(workboxRepositoryProvider);
  }

  public static InviteWorkboxParticipantViewModel newInstance(WorkboxRepository workboxRepository,
      SavedStateHandle handle) {
    return new InviteWorkboxParticipantViewModel(workboxRepository, handle);
  }
}
