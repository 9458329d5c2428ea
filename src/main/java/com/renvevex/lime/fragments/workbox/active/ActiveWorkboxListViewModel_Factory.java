/*
 * Builds the active-workbox list view model from a WorkboxRepository and a WorkManager. Each get()
 * call takes one of each from the stored providers and hands them to newInstance, which runs the
 * constructor. create only wraps the providers, and callers that already hold both dependencies
 * can call newInstance directly.
 */
package com.renvevex.lime.fragments.workbox.active;

import androidx.work.WorkManager;

import com.renvevex.lime.workbox.WorkboxRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActiveWorkboxListViewModel_Factory implements Factory<ActiveWorkboxListViewModel> {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  public ActiveWorkboxListViewModel_Factory(Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public ActiveWorkboxListViewModel get() {
    // Arguments are fetched in constructor order, repository first and then work manager, so any
    // change to the view model's constructor must be matched here and in newInstance.
    return newInstance(workboxRepositoryProvider.get(), workManagerProvider.get());
  }

  public static ActiveWorkboxListViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    return new ActiveWorkboxListViewModel_Factory(workboxRepositoryProvider, workManagerProvider);
  }

  public static ActiveWorkboxListViewModel newInstance(WorkboxRepository workboxRepository,
      WorkManager workManager) {
    return new ActiveWorkboxListViewModel(workboxRepository, workManager);
  }
}
