/*
 * Supplies WorkboxMessagesRepositoryImpl instances from four Providers: a network data source, a
 * local data source, an HLWorkboxMessagesClient and a WorkManager. get pulls one value from each
 * provider and passes them to newInstance in constructor order. The factory keeps no built
 * repository itself, and each get call constructs a new repository.
 */
package com.renvevex.lime.workboxmessages;

import androidx.work.WorkManager;

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSource;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WorkboxMessagesRepositoryImpl_Factory implements Factory<WorkboxMessagesRepositoryImpl> {
  /**
   * All four providers are held unresolved until get, so none of the dependencies is obtained when
   * the factory is created.
   */
  private final Provider<WorkboxMessagesNetworkDataSource> networkDataSourceProvider;

  private final Provider<WorkboxMessagesLocalDataSource> localDataSourceProvider;

  private final Provider<HLWorkboxMessagesClient> messagesClientProvider;

  private final Provider<WorkManager> workManagerProvider;

  public WorkboxMessagesRepositoryImpl_Factory(
      Provider<WorkboxMessagesNetworkDataSource> networkDataSourceProvider,
      Provider<WorkboxMessagesLocalDataSource> localDataSourceProvider,
      Provider<HLWorkboxMessagesClient> messagesClientProvider,
      Provider<WorkManager> workManagerProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
    this.localDataSourceProvider = localDataSourceProvider;
    this.messagesClientProvider = messagesClientProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public WorkboxMessagesRepositoryImpl get() {
    // Java evaluates these arguments left to right, so the network source is fetched first, then
    // the local source, the client and WorkManager; a provider that throws stops construction
    // before the later ones run.
    return newInstance(networkDataSourceProvider.get(), localDataSourceProvider.get(), messagesClientProvider.get(), workManagerProvider.get());
  }

  public static WorkboxMessagesRepositoryImpl_Factory create(
      Provider<WorkboxMessagesNetworkDataSource> networkDataSourceProvider,
      Provider<WorkboxMessagesLocalDataSource> localDataSourceProvider,
      Provider<HLWorkboxMessagesClient> messagesClientProvider,
      Provider<WorkManager> workManagerProvider) {
    return new WorkboxMessagesRepositoryImpl_Factory(networkDataSourceProvider, localDataSourceProvider, messagesClientProvider, workManagerProvider);
  }

  /**
   * Static path for building the repository directly from already-resolved dependencies; get uses
   * it, and callers that skip providers can too.
   */
  public static WorkboxMessagesRepositoryImpl newInstance(
      WorkboxMessagesNetworkDataSource networkDataSource,
      WorkboxMessagesLocalDataSource localDataSource, HLWorkboxMessagesClient messagesClient,
      WorkManager workManager) {
    return new WorkboxMessagesRepositoryImpl(networkDataSource, localDataSource, messagesClient, workManager);
  }
}
