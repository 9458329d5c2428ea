/*
 * Fills the injectable fields of a WorkboxAndKnowledgeLinkActivity. The AppNameRepository goes
 * through ClientActivity_MembersInjector's shared static setter, and the view model factory
 * through this class's own setter. injectMembers draws one value from each provider per call, and
 * the static setters let each field be assigned alone without providers.
 */
package com.renvevex.lime.controllers.workbox;

import com.renvevex.lime.controllers.ClientActivity_MembersInjector;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxAndKnowledgeLinkActivity_MembersInjector implements MembersInjector<WorkboxAndKnowledgeLinkActivity> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  /**
   * Holds the factory interface through which the activity builds its view model, supplying a
   * SavedStateHandle at creation time.
   */
  private final Provider<WorkboxAndKnowledgeLinkViewModel.Factory> viewModelFactoryProvider;

  public WorkboxAndKnowledgeLinkActivity_MembersInjector(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<WorkboxAndKnowledgeLinkViewModel.Factory> viewModelFactoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxAndKnowledgeLinkActivity> create(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<WorkboxAndKnowledgeLinkViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxAndKnowledgeLinkActivity_MembersInjector(appNameRepositoryProvider, viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxAndKnowledgeLinkActivity instance) {
    // The superclass field is injected first, then this activity's own field.
    ClientActivity_MembersInjector.injectAppNameRepository(instance, appNameRepositoryProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WorkboxAndKnowledgeLinkActivity instance,
      WorkboxAndKnowledgeLinkViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
