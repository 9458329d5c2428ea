/*
 * Builds media view models that need a SavedStateHandle, which is known only when a view model is
 * created. The other dependencies, a messages repository and a MediaCache, come from providers.
 * There is no argument-free get(). Instead, get(handle) combines the handle with newly resolved
 * dependencies and passes them to newInstance.
 */
package com.renvevex.lime.fragments.workbox.media;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

public final class WorkboxMediaViewModel_Factory {
  private final Provider<WorkboxMessagesRepository> workboxMessagesRepositoryProvider;

  private final Provider<MediaCache> mediaCacheProvider;

  public WorkboxMediaViewModel_Factory(
      Provider<WorkboxMessagesRepository> workboxMessagesRepositoryProvider,
      Provider<MediaCache> mediaCacheProvider) {
    this.workboxMessagesRepositoryProvider = workboxMessagesRepositoryProvider;
    this.mediaCacheProvider = mediaCacheProvider;
  }

  public WorkboxMediaViewModel get(SavedStateHandle handle) {
    return newInstance(handle, workboxMessagesRepositoryProvider.get(), mediaCacheProvider.get());
  }

  public static WorkboxMediaViewModel_Factory create(
      Provider<WorkboxMessagesRepository> workboxMessagesRepositoryProvider,
      Provider<MediaCache> mediaCacheProvider) {
    return new WorkboxMediaViewModel_Factory(workboxMessagesRepositoryProvider, mediaCacheProvider);
  }

  /**
   * The handle comes first here, matching the parameter order of the WorkboxMediaViewModel
   * constructor.
   */
  public static WorkboxMediaViewModel newInstance(SavedStateHandle handle,
      WorkboxMessagesRepository workboxMessagesRepository, MediaCache mediaCache) {
    return new WorkboxMediaViewModel(handle, workboxMessagesRepository, mediaCache);
  }
}
