/*
 * Builds WorkboxParticipantsViewModel from a WorkboxRepository, a WorkManager and a
 * SavedStateHandle supplied by the caller. Both dependencies are held as providers and read only
 * when get(handle) runs. newInstance does the actual construction, and create just stores the
 * providers. WorkboxParticipantsViewModel_Factory_Impl calls get with each screen's handle.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class WorkboxParticipantsViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  public WorkboxParticipantsViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
  }

  public WorkboxParticipantsViewModel get(SavedStateHandle handle) {
    // The argument order must match newInstance and the view model's constructor: repository,
    // WorkManager, then handle.
    return newInstance(workboxRepositoryProvider.get(), workManagerProvider.get(), handle);
  }

  public static WorkboxParticipantsViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    return new WorkboxParticipantsViewModel_Factory(workboxRepositoryProvider, workManagerProvider);
  }

  public static WorkboxParticipantsViewModel newInstance(WorkboxRepository workboxRepository,
      WorkManager workManager, SavedStateHandle handle) {
    return new WorkboxParticipantsViewModel(workboxRepository, workManager, handle);
  }
}
