/*
 * Dagger member injector that fills the injected fields of AppMainScreen from two providers.
 * injectMembers first sets the repository field through ClientActivity_MembersInjector's static
 * setter, then sets the view model factory. Each injection calls get() on both providers, so the
 * instances come from whatever scoping those providers apply.
 */
package com.renvevex.lime.controllers;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AppMainScreen_MembersInjector implements MembersInjector<AppMainScreen> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public AppMainScreen_MembersInjector(Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<AppMainScreen> create(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new AppMainScreen_MembersInjector(appNameRepositoryProvider, viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(AppMainScreen instance) {
    // AppMainScreen is passed where a ClientActivity is expected, so the repository field is set
    // through the ClientActivity injector's static setter.
    ClientActivity_MembersInjector.injectAppNameRepository(instance, appNameRepositoryProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(AppMainScreen instance,
      ViewModelProvider.Factory viewModelFactory) {
    // The field is written directly, so viewModelFactory must stay visible to this package and
    // must not become private.
    instance.viewModelFactory = viewModelFactory;
  }
}
