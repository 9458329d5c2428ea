/*
 * Assembles a chat view model from seven injectable services plus a SavedStateHandle that is known
 * only when the model is created. The seven services come from providers stored at construction,
 * and the caller passes the handle to get(SavedStateHandle), so this class does not implement the
 * no-argument Factory contract. get resolves each provider once per call, in constructor order,
 * and passes everything to newInstance. WorkboxChatViewModel_Factory_Impl wraps an instance of
 * this class to expose it as WorkboxChatViewModel.Factory.
 */
package com.renvevex.lime.fragments.workbox.chat;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import com.renvevex.lime.fragments.workbox.chat.model.WorkboxMessageMapper;
import com.renvevex.lime.fragments.workbox.media.MediaCache;
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.hlsdk.misc.PictureWorker;
import com.renvevex.lime.workbox.WorkboxRepository;
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;

import javax.inject.Provider;

public final class WorkboxChatViewModel_Factory {
  /**
   * Providers are stored instead of resolved values so that each get() call fetches instances at
   * creation time. Whether an instance is shared or new depends on how each provider is bound.
   */
  private final Provider<WorkboxMessagesRepository> workboxMessagesRepositoryProvider;

  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<WorkboxMessageMapper> workboxMessageMapperProvider;

  private final Provider<HLWorkboxClient> hlWorkboxClientProvider;

  private final Provider<PictureWorker> pictureWorkerProvider;

  private final Provider<MediaCache> mediaCacheProvider;

  private final Provider<WorkManager> workManagerProvider;

  public WorkboxChatViewModel_Factory(
      Provider<WorkboxMessagesRepository> workboxMessagesRepositoryProvider,
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkboxMessageMapper> workboxMessageMapperProvider,
      Provider<HLWorkboxClient> hlWorkboxClientProvider,
      Provider<PictureWorker> pictureWorkerProvider, Provider<MediaCache> mediaCacheProvider,
      Provider<WorkManager> workManagerProvider) {
    this.workboxMessagesRepositoryProvider = workboxMessagesRepositoryProvider;
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.workboxMessageMapperProvider = workboxMessageMapperProvider;
    this.hlWorkboxClientProvider = hlWorkboxClientProvider;
    this.pictureWorkerProvider = pictureWorkerProvider;
    this.mediaCacheProvider = mediaCacheProvider;
    this.workManagerProvider = workManagerProvider;
  }

  /**
   * Example: two calls with different handles produce two view models, each with its own handle
   * and each making seven provider lookups. The handle is never stored, so nothing carries over
   * from one call to the next.
   */
  public WorkboxChatViewModel get(SavedStateHandle handle) {
    return newInstance(workboxMessagesRepositoryProvider.get(), workboxRepositoryProvider.get(), workboxMessageMapperProvider.get(), hlWorkboxClientProvider.get(), pictureWorkerProvider.get(), mediaCacheProvider.get(), workManagerProvider.get(), handle);
  }

  public static WorkboxChatViewModel_Factory create(
      Provider<WorkboxMessagesRepository> workboxMessagesRepositoryProvider,
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkboxMessageMapper> workboxMessageMapperProvider,
      Provider<HLWorkboxClient> hlWorkboxClientProvider,
      Provider<PictureWorker> pictureWorkerProvider, Provider<MediaCache> mediaCacheProvider,
      Provider<WorkManager> workManagerProvider) {
    return new WorkboxChatViewModel_Factory(workboxMessagesRepositoryProvider, workboxRepositoryProvider, workboxMessageMapperProvider, hlWorkboxClientProvider, pictureWorkerProvider, mediaCacheProvider, workManagerProvider);
  }

  /**
   * The parameter order must match the WorkboxChatViewModel constructor exactly, with the handle
   * last. get relies on this same order.
   */
  public static WorkboxChatViewModel newInstance(
      WorkboxMessagesRepository workboxMessagesRepository,
      WorkboxRepository workboxRepository, WorkboxMessageMapper workboxMessageMapper,
      HLWorkboxClient hlWorkboxClient, PictureWorker pictureWorker, MediaCache mediaCache,
      WorkManager workManager, SavedStateHandle handle) {
    return new WorkboxChatViewModel(workboxMessagesRepository, workboxRepository, workboxMessageMapper, hlWorkboxClient, pictureWorker, mediaCache, workManager, handle);
  }
}
