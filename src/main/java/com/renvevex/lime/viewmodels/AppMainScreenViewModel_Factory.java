/*
 * Builds AppMainScreenViewModel for Dagger from three providers, one each for the Context, the
 * WorkboxRepository and the WorkManager. The constructor and create only store the providers. Each
 * get call asks every provider again and passes the results to newInstance, so whether the view
 * model shares these objects with other code depends on how the providers are scoped.
 */
package com.renvevex.lime.viewmodels;

import android.content.Context;

import androidx.work.WorkManager;

import com.renvevex.lime.workbox.WorkboxRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AppMainScreenViewModel_Factory implements Factory<AppMainScreenViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<WorkboxRepository> workboxRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  public AppMainScreenViewModel_Factory(Provider<Context> contextProvider,
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    this.contextProvider = contextProvider;
    this.workboxRepositoryProvider = workboxRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
  }

  @Override
  public AppMainScreenViewModel get() {
    // The providers are read in the view model's constructor order: context, repository, then
    // WorkManager.
    return newInstance(contextProvider.get(), workboxRepositoryProvider.get(), workManagerProvider.get());
  }

  public static AppMainScreenViewModel_Factory create(Provider<Context> contextProvider,
      Provider<WorkboxRepository> workboxRepositoryProvider,
      Provider<WorkManager> workManagerProvider) {
    return new AppMainScreenViewModel_Factory(contextProvider, workboxRepositoryProvider, workManagerProvider);
  }

  /**
   * Lets callers that already hold the three values build the view model without providers.
   */
  public static AppMainScreenViewModel newInstance(Context context,
      WorkboxRepository workboxRepository, WorkManager workManager) {
    return new AppMainScreenViewModel(context, workboxRepository, workManager);
  }
}
