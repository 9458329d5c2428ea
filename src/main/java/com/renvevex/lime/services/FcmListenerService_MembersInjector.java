/*
 * Dagger members injector for FcmListenerService. injectMembers takes one instance from the
 * provider on each call and writes it straight into the non-private appNameRepository field.
 * create and the static helper are the entry points the component uses.
 */
package com.renvevex.lime.services;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FcmListenerService_MembersInjector implements MembersInjector<FcmListenerService> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public FcmListenerService_MembersInjector(Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<FcmListenerService> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new FcmListenerService_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(FcmListenerService instance) {
    // Called from the component's inject(this) in the service's onCreate.
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(FcmListenerService instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
