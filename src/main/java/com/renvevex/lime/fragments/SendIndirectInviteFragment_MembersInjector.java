/*
 * Sets a SendIndirectInviteFragment's appNameRepository through Dagger's MembersInjector contract,
 * taking one value from the provider per injectMembers call. The static create and
 * injectAppNameRepository methods allow building the injector or assigning the field directly.
 */
package com.renvevex.lime.fragments;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SendIndirectInviteFragment_MembersInjector implements MembersInjector<SendIndirectInviteFragment> {
  /**
   * Asked for a value on every injectMembers call; its scoping decides whether instances are
   * shared.
   */
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public SendIndirectInviteFragment_MembersInjector(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<SendIndirectInviteFragment> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new SendIndirectInviteFragment_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(SendIndirectInviteFragment instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(SendIndirectInviteFragment instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
