/*
 * Dagger member injector that sets ClientActivity's appNameRepository field from a provider. Its
 * static injectAppNameRepository setter is also called by AppMainScreen_MembersInjector, so both
 * injectors fill that field the same way.
 */
package com.renvevex.lime.controllers;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ClientActivity_MembersInjector implements MembersInjector<ClientActivity> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public ClientActivity_MembersInjector(Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<ClientActivity> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new ClientActivity_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(ClientActivity instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(ClientActivity instance,
      AppNameRepository appNameRepository) {
    // The field is assigned directly, so it must not be made private.
    instance.appNameRepository = appNameRepository;
  }
}
