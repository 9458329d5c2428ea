/*
 * Fills an InCallActivity's injected fields from two providers. injectMembers asks each provider
 * for a value once per call and assigns appNameRepository, then viewModelFactory. The static
 * inject methods set a single field from a value passed in directly, and create just wraps the
 * constructor.
 */
package com.renvevex.lime.hlsdk.controllers;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InCallActivity_MembersInjector implements MembersInjector<InCallActivity> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public InCallActivity_MembersInjector(Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<InCallActivity> create(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new InCallActivity_MembersInjector(appNameRepositoryProvider, viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(InCallActivity instance) {
    // Provider.get runs on every injection, so whether the activity shares an instance or gets a
    // new one depends on how each provider is bound.
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectAppNameRepository(InCallActivity instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }

  public static void injectViewModelFactory(InCallActivity instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
