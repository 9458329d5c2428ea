/*
 * Builds WorkboxRepositoryImpl instances for Dagger from six providers: the network and local data
 * sources, WorkManager, the settings holder, an external CoroutineScope and an IO
 * CoroutineDispatcher. The constructor only stores the providers, and nothing is resolved until
 * get() runs. get() pulls one value from each provider and passes them to newInstance, which calls
 * the repository constructor in the same fixed order. Each call to get() constructs a new
 * repository, so any sharing has to come from how this factory is wrapped or bound.
 */
package com.renvevex.lime.workbox;

import androidx.work.WorkManager;

import com.renvevex.lime.workbox.data.WorkboxLocalDataSource;
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSource;
import com.renvevex.lime.workbox.util.WorkboxSettingsHolder;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public final class WorkboxRepositoryImpl_Factory implements Factory<WorkboxRepositoryImpl> {
  private final Provider<WorkboxNetworkDataSource> networkDataSourceProvider;

  private final Provider<WorkboxLocalDataSource> localDataSourceProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<WorkboxSettingsHolder> workboxSettingsHolderProvider;

  private final Provider<CoroutineScope> externalScopeProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public WorkboxRepositoryImpl_Factory(
      Provider<WorkboxNetworkDataSource> networkDataSourceProvider,
      Provider<WorkboxLocalDataSource> localDataSourceProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<WorkboxSettingsHolder> workboxSettingsHolderProvider,
      Provider<CoroutineScope> externalScopeProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.networkDataSourceProvider = networkDataSourceProvider;
    this.localDataSourceProvider = localDataSourceProvider;
    this.workManagerProvider = workManagerProvider;
    this.workboxSettingsHolderProvider = workboxSettingsHolderProvider;
    this.externalScopeProvider = externalScopeProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public WorkboxRepositoryImpl get() {
    // Each provider is queried once per call, left to right in constructor-parameter order.
    // Whether the repository's data sources, scope and dispatcher are shared with other objects
    // depends on what those providers return, not on this line.
    return newInstance(networkDataSourceProvider.get(), localDataSourceProvider.get(), workManagerProvider.get(), workboxSettingsHolderProvider.get(), externalScopeProvider.get(), ioDispatcherProvider.get());
  }

  /**
   * Static wiring entry point that only wraps the constructor, so a factory built here is
   * equivalent to one built directly.
   */
  public static WorkboxRepositoryImpl_Factory create(
      Provider<WorkboxNetworkDataSource> networkDataSourceProvider,
      Provider<WorkboxLocalDataSource> localDataSourceProvider,
      Provider<WorkManager> workManagerProvider,
      Provider<WorkboxSettingsHolder> workboxSettingsHolderProvider,
      Provider<CoroutineScope> externalScopeProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new WorkboxRepositoryImpl_Factory(networkDataSourceProvider, localDataSourceProvider, workManagerProvider, workboxSettingsHolderProvider, externalScopeProvider, ioDispatcherProvider);
  }

  /**
   * Lets a caller that already holds every dependency build the repository without providers.
   * get() passes values by position, so this parameter order must match the WorkboxRepositoryImpl
   * constructor.
   */
  public static WorkboxRepositoryImpl newInstance(WorkboxNetworkDataSource networkDataSource,
      WorkboxLocalDataSource localDataSource, WorkManager workManager,
      WorkboxSettingsHolder workboxSettingsHolder, CoroutineScope externalScope,
      CoroutineDispatcher ioDispatcher) {
    return new WorkboxRepositoryImpl(networkDataSource, localDataSource, workManager, workboxSettingsHolder, externalScope, ioDispatcher);
  }
}
