/*
 * Supplies an HLWelcomeFragment with its AppNameRepository by assigning the field directly.
 * injectMembers takes one value from the provider on each call and passes it to the static
 * injectAppNameRepository. That static setter can also be called on its own with a ready
 * repository and no provider.
 */
package com.renvevex.lime.controllers.welcome;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HLWelcomeFragment_MembersInjector implements MembersInjector<HLWelcomeFragment> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public HLWelcomeFragment_MembersInjector(Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<HLWelcomeFragment> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new HLWelcomeFragment_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(HLWelcomeFragment instance) {
    // Calls get() once per injection, so whether fragments share one repository depends on how the
    // provider is scoped.
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(HLWelcomeFragment instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
