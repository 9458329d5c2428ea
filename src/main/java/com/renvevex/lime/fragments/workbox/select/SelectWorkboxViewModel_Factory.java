/*
 * Builds workbox selection view models from seven injected dependencies plus a SavedStateHandle
 * that exists only when a view model is requested. The constructor and create() just store the
 * providers. get(handle) resolves every provider once per call and passes the results, with the
 * handle, to newInstance, which calls the SelectWorkboxViewModel constructor.
 */
package com.renvevex.lime.fragments.workbox.select;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.hlsdk.misc.PictureWorker;
import com.renvevex.lime.workbox.WorkboxRepository;
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class SelectWorkboxViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  /**
   * Holds the messages repository that the view model receives as its second argument.
   */
  private final Provider<WorkboxMessagesRepository> chatRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<HLWorkboxClient> workboxManagerProvider;

  private final Provider<PictureWorker> pictureWorkerProvider;

  /**
   * Holds the scope handed to the view model as its externalScope argument; it is resolved like
   * the others on each get().
   */
  private final Provider<CoroutineScope> externalScopeProvider;

  private final Provider<Context> contextProvider;

  public SelectWorkboxViewModel_Factory(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkboxMessagesRepository> chatRepositoryProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<HLWorkboxClient> workboxManagerProvider,
      Provider<PictureWorker> pictureWorkerProvider,
      Provider<CoroutineScope> externalScopeProvider,
      Provider<Context> contextProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
    this.workboxManagerProvider = workboxManagerProvider;
    this.pictureWorkerProvider = pictureWorkerProvider;
    this.externalScopeProvider = externalScopeProvider;
    this.contextProvider = contextProvider;
  }

  public SelectWorkboxViewModel get(SavedStateHandle handle) {
    // All seven provider lookups happen on every call, so each new view model gets its
    // dependencies as the providers return them at that moment. The handle goes last here, unlike
    // in the media view-model factory.
    return newInstance(workboxRepositoryProvider.get(), chatRepositoryProvider.get(), workManagerProvider.get(), workboxManagerProvider.get(), pictureWorkerProvider.get(), externalScopeProvider.get(), contextProvider.get(), handle);
  }

  public static SelectWorkboxViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkboxMessagesRepository> chatRepositoryProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<HLWorkboxClient> workboxManagerProvider,
      Provider<PictureWorker> pictureWorkerProvider,
      Provider<CoroutineScope> externalScopeProvider, Provider<Context> contextProvider) {
    return new SelectWorkboxViewModel_Factory(workboxRepositoryProvider, chatRepositoryProvider, workManagerProvider, workboxManagerProvider, pictureWorkerProvider, externalScopeProvider, contextProvider);
  }

  /**
   * Parameter order must match the SelectWorkboxViewModel constructor: the two repositories first,
   * then WorkManager, HLWorkboxClient, PictureWorker, CoroutineScope and Context, with the
   * SavedStateHandle last. Because all eight types differ, a reordering mistake fails to compile
   * instead of swapping values.
   */
  public static SelectWorkboxViewModel newInstance(WorkboxRepository workboxRepository,
      WorkboxMessagesRepository chatRepository, WorkManager workManager,
      HLWorkboxClient workboxManager, PictureWorker pictureWorker, CoroutineScope externalScope,
      Context context, SavedStateHandle handle) {
    return new SelectWorkboxViewModel(workboxRepository, chatRepository, workManager, workboxManager, pictureWorker, externalScope, context, handle);
  }
}
