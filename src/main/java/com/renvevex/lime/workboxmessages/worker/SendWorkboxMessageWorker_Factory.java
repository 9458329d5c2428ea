/*
 * Produces SendWorkboxMessageWorker objects, joining the caller's Context and WorkerParameters
 * with a WorkboxMessagesRepository resolved from a Provider. The instance get method does the
 * provider lookup, then defers to newInstance for the constructor call.
 */
package com.renvevex.lime.workboxmessages.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

public final class SendWorkboxMessageWorker_Factory {
  private final Provider<WorkboxMessagesRepository> messagesRepositoryProvider;

  public SendWorkboxMessageWorker_Factory(
      Provider<WorkboxMessagesRepository> messagesRepositoryProvider) {
    this.messagesRepositoryProvider = messagesRepositoryProvider;
  }

  /**
   * A provider that throws stops here, before any worker is constructed.
   */
  public SendWorkboxMessageWorker get(Context appContext, WorkerParameters params) {
    return newInstance(appContext, params, messagesRepositoryProvider.get());
  }

  public static SendWorkboxMessageWorker_Factory create(
      Provider<WorkboxMessagesRepository> messagesRepositoryProvider) {
    return new SendWorkboxMessageWorker_Factory(messagesRepositoryProvider);
  }

  /**
   * Lets a worker be built without this factory when the repository is already resolved.
   */
  public static SendWorkboxMessageWorker newInstance(Context appContext, WorkerParameters params,
      WorkboxMessagesRepository messagesRepository) {
    return new SendWorkboxMessageWorker(appContext, params, messagesRepository);
  }
}
