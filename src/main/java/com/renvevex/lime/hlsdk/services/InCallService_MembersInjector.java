/*
 * Dagger members injector for InCallService: it holds a provider for AppNameRepository and, on
 * each injectMembers call, fetches a value from that provider and writes it into the service's
 * appNameRepository field.
 */
package com.renvevex.lime.hlsdk.services;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InCallService_MembersInjector implements MembersInjector<InCallService> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public InCallService_MembersInjector(Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<InCallService> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new InCallService_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(InCallService instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  /**
   * Static so callers can set the field directly from a repository they already have, without
   * going through the provider.
   */
  public static void injectAppNameRepository(InCallService instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
