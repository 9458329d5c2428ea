/*
 * Builds a WorkboxMessageMapper from a WorkboxRepository. get() takes a repository from the stored
 * provider on each call and passes it to newInstance, so every call constructs a new mapper.
 * create only wraps the provider, and newInstance serves callers that already hold a repository.
 */
package com.renvevex.lime.fragments.workbox.chat.model;

import com.renvevex.lime.workbox.WorkboxRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxMessageMapper_Factory implements Factory<WorkboxMessageMapper> {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  public WorkboxMessageMapper_Factory(Provider<WorkboxRepository> workboxRepositoryProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
  }

  @Override
  public WorkboxMessageMapper get() {
    return newInstance(workboxRepositoryProvider.get());
  }

  public static WorkboxMessageMapper_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider) {
    return new WorkboxMessageMapper_Factory(workboxRepositoryProvider);
  }

  public static WorkboxMessageMapper newInstance(WorkboxRepository workboxRepository) {
    return new WorkboxMessageMapper(workboxRepository);
  }
}
