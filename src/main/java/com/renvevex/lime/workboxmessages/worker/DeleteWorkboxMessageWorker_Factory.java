/*
 * Builds DeleteWorkboxMessageWorker objects from a Context and WorkerParameters passed in per call
 * plus a WorkboxMessagesRepository taken from a Provider. get fetches the repository and routes
 * through the static newInstance, so direct and provider-based construction share one path.
 */
package com.renvevex.lime.workboxmessages.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

public final class DeleteWorkboxMessageWorker_Factory {
  private final Provider<WorkboxMessagesRepository> messagesRepositoryProvider;

  public DeleteWorkboxMessageWorker_Factory(
      Provider<WorkboxMessagesRepository> messagesRepositoryProvider) {
    this.messagesRepositoryProvider = messagesRepositoryProvider;
  }

  /**
   * The provider is asked for a repository on each call, when the worker is created rather than
   * when the factory is made.
   */
  public DeleteWorkboxMessageWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, messagesRepositoryProvider.get());
  }

  public static DeleteWorkboxMessageWorker_Factory create(
      Provider<WorkboxMessagesRepository> messagesRepositoryProvider) {
    return new DeleteWorkboxMessageWorker_Factory(messagesRepositoryProvider);
  }

  public static DeleteWorkboxMessageWorker newInstance(Context appContext, WorkerParameters params,
      WorkboxMessagesRepository messagesRepository) {
    return new DeleteWorkboxMessageWorker(appContext, params, messagesRepository);
  }
}
