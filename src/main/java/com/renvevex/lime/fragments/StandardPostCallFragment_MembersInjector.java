/*
 * Injects a StandardPostCallFragment's appNameRepository under Dagger's MembersInjector contract,
 * pulling one value from the provider for each injectMembers call. The static create factory and
 * the injectAppNameRepository helper cover building the injector and direct field assignment.
 */
package com.renvevex.lime.fragments;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StandardPostCallFragment_MembersInjector implements MembersInjector<StandardPostCallFragment> {
  /**
   * Read on each injection; its scoping determines whether fragments share a repository.
   */
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public StandardPostCallFragment_MembersInjector(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<StandardPostCallFragment> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new StandardPostCallFragment_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(StandardPostCallFragment instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(StandardPostCallFragment instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
