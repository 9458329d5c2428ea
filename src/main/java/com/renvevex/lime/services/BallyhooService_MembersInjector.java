/*
 * Dagger members injector that fills BallyhooService's appNameRepository field from a provider.
 * injectMembers fetches a value from the provider on each call. The static injectAppNameRepository
 * assigns the field directly, which requires the field to stay visible within this package.
 */
package com.renvevex.lime.services;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BallyhooService_MembersInjector implements MembersInjector<BallyhooService> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public BallyhooService_MembersInjector(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<BallyhooService> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new BallyhooService_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(BallyhooService instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(BallyhooService instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
