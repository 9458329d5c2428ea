/*
 * Builds WorkboxDisplayViewModel instances from seven shared dependencies plus a SavedStateHandle
 * for one screen. One provider is held per dependency. get(handle) reads each provider at call
 * time and passes the values, with the handle last, to newInstance, which calls the view model's
 * constructor. The handle has no provider here, so the caller must supply it;
 * WorkboxDisplayViewModel_Factory_Impl forwards its create(handle) to get.
 */
package com.renvevex.lime.fragments.workbox.workbox;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.hlsdk.misc.PictureWorker;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.workbox.WorkboxRepository;
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

public final class WorkboxDisplayViewModel_Factory {
  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  /**
   * Named chatRepositoryProvider but supplies a WorkboxMessagesRepository, which reaches
   * newInstance as its chatRepository parameter.
   */
  private final Provider<WorkboxMessagesRepository> chatRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<PictureWorker> pictureWorkerProvider;

  private final Provider<AppNameRepository> appNameRepositoryProvider;

  /**
   * Supplies an HLWorkboxClient, which the view model receives as its workboxManager argument.
   */
  private final Provider<HLWorkboxClient> workboxManagerProvider;

  private final Provider<Context> contextProvider;

  public WorkboxDisplayViewModel_Factory(Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkboxMessagesRepository> chatRepositoryProvider,
      Provider<WorkManager> workManagerProvider, Provider<PictureWorker> pictureWorkerProvider,
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<HLWorkboxClient> workboxManagerProvider, Provider<Context> contextProvider) {
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
    this.pictureWorkerProvider = pictureWorkerProvider;
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.workboxManagerProvider = workboxManagerProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Each call reads every provider anew, so an unscoped provider yields new dependency objects for
   * each view model. The argument order must match newInstance, which takes the handle as its
   * eighth parameter.
   */
  public WorkboxDisplayViewModel get(SavedStateHandle handle) {
    return newInstance(workboxRepositoryProvider.get(), chatRepositoryProvider.get(), workManagerProvider.get(), pictureWorkerProvider.get(), appNameRepositoryProvider.get(), workboxManagerProvider.get(), contextProvider.get(), handle);
  }

  public static WorkboxDisplayViewModel_Factory create(
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkboxMessagesRepository> chatRepositoryProvider,
      Provider<WorkManager> workManagerProvider, Provider<PictureWorker> pictureWorkerProvider,
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<HLWorkboxClient> workboxManagerProvider, Provider<Context> contextProvider) {
    // Only stores the providers and resolves nothing, so no dependency is built until get is
    // called.
    return new WorkboxDisplayViewModel_Factory(workboxRepositoryProvider, chatRepositoryProvider, workManagerProvider, pictureWorkerProvider, appNameRepositoryProvider, workboxManagerProvider, contextProvider);
  }

  /**
   * Builds the view model straight from ready values, without touching any provider.
   */
  public static WorkboxDisplayViewModel newInstance(WorkboxRepository workboxRepository,
      WorkboxMessagesRepository chatRepository, WorkManager workManager,
      PictureWorker pictureWorker, AppNameRepository appNameRepository,
      HLWorkboxClient workboxManager, Context context, SavedStateHandle handle) {
    return new WorkboxDisplayViewModel(workboxRepository, chatRepository, workManager, pictureWorker, appNameRepository, workboxManager, context, handle);
  }
}
