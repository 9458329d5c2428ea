/*
 * Creates a details view model from a WorkboxRepository, a Context and a WorkManager, plus a
 * SavedStateHandle the caller supplies at creation time. The three services are held as providers
 * and resolved fresh inside each get(handle) call, and the handle is forwarded unchanged.
 * newInstance holds the constructor call. WorkboxDetailsViewModel_Factory_Impl wraps this class
 * behind the WorkboxDetailsViewModel.Factory interface.
 */
package com.renvevex.lime.fragments.workbox.details;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class WorkboxDetailsViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<WorkManager> workManagerProvider;

  public WorkboxDetailsViewModel_Factory(Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<Context> contextProvider, Provider<WorkManager> workManagerProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.contextProvider = contextProvider;
    this.workManagerProvider = workManagerProvider;
  }

  /**
   * Each call makes three provider lookups and one construction. The argument order must match
   * newInstance and the view model's constructor, with the handle last.
   */
  public WorkboxDetailsViewModel get(SavedStateHandle handle) {
    return newInstance(workboxRepositoryProvider.get(), contextProvider.get(), workManagerProvider.get(), handle);
  }

  public static WorkboxDetailsViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider, Provider<Context> contextProvider,
      Provider<WorkManager> workManagerProvider) {
    return new WorkboxDetailsViewModel_Factory(workboxRepositoryProvider, contextProvider, workManagerProvider);
  }

  public static WorkboxDetailsViewModel newInstance(WorkboxRepository workboxRepository,
      Context context, WorkManager workManager, SavedStateHandle handle) {
    return new WorkboxDetailsViewModel(workboxRepository, context, workManager, handle);
  }
}
