/*
 * Creates WorkboxLoadingViewModel instances from a repository Provider and a SavedStateHandle
 * passed in at creation time. get fetches the repository from the Provider on each call and passes
 * both values to newInstance, which calls the constructor. create only wraps this class's
 * constructor.
 */
package com.renvevex.lime.controllers.post_call_workbox;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class WorkboxLoadingViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public WorkboxLoadingViewModel_Factory(Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  public WorkboxLoadingViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(workboxRepositoryProvider.get(), savedStateHandle);
  }

  public static WorkboxLoadingViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new WorkboxLoadingViewModel_Factory(workboxRepositoryProvider);
  }

  public static WorkboxLoadingViewModel newInstance(WorkboxRepository workboxRepository,
      SavedStateHandle savedStateHandle) {
    return new WorkboxLoadingViewModel(workboxRepository, savedStateHandle);
  }
}
