/*
 * Builds history list view models from a workbox repository and a WorkManager. get() pulls one of
 * each from its providers and passes them to newInstance. create() and newInstance() let callers
 * build the factory or a view model without an existing factory instance.
 */
package com.renvevex.lime.fragments.workbox.history;

import androidx.work.WorkManager;

import com.renvevex.lime.workbox.WorkboxRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HistoryWorkboxListViewModel_Factory implements Factory<HistoryWorkboxListViewModel> {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  public HistoryWorkboxListViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public HistoryWorkboxListViewModel get() {
    // Each call resolves both providers and constructs a new view model; nothing is kept here
    // between calls.
    return newInstance(workboxRepositoryProvider.get(), workManagerProvider.get());
  }

  public static HistoryWorkboxListViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    return new HistoryWorkboxListViewModel_Factory(workboxRepositoryProvider, workManagerProvider);
  }

  public static HistoryWorkboxListViewModel newInstance(WorkboxRepository workboxRepository,
      WorkManager workManager) {
    return new HistoryWorkboxListViewModel(workboxRepository, workManager);
  }
}
