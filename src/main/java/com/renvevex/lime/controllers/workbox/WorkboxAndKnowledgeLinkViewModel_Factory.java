/*
 * Builds WorkboxAndKnowledgeLinkViewModel instances from a WorkboxRepository provider plus a
 * SavedStateHandle that the caller passes at creation time. get draws a repository on each call
 * and delegates to newInstance, which only calls the constructor. create wraps a provider in a new
 * factory.
 */
package com.renvevex.lime.controllers.workbox;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.workbox.WorkboxRepository;

import javax.inject.Provider;

public final class WorkboxAndKnowledgeLinkViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public WorkboxAndKnowledgeLinkViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  public WorkboxAndKnowledgeLinkViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(workboxRepositoryProvider.get(), savedStateHandle);
  }

  public static WorkboxAndKnowledgeLinkViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new WorkboxAndKnowledgeLinkViewModel_Factory(workboxRepositoryProvider);
  }

  public static WorkboxAndKnowledgeLinkViewModel newInstance(WorkboxRepository workboxRepository,
      SavedStateHandle savedStateHandle) {
    return new WorkboxAndKnowledgeLinkViewModel(workboxRepository, savedStateHandle);
  }
}
