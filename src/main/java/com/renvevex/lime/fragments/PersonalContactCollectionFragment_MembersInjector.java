/*
 * Sets a PersonalContactCollectionFragment's appNameRepository field under Dagger's
 * MembersInjector contract. Each injectMembers call takes one value from the held provider. The
 * static create factory builds the injector, and the static injectAppNameRepository helper lets
 * callers assign the field directly without an injector instance.
 */
package com.renvevex.lime.fragments;

import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PersonalContactCollectionFragment_MembersInjector implements MembersInjector<PersonalContactCollectionFragment> {
  /**
   * Queried once per injectMembers call, so whether fragments share one repository depends on how
   * this provider is scoped.
   */
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  public PersonalContactCollectionFragment_MembersInjector(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
  }

  public static MembersInjector<PersonalContactCollectionFragment> create(
      Provider<AppNameRepository> appNameRepositoryProvider) {
    return new PersonalContactCollectionFragment_MembersInjector(appNameRepositoryProvider);
  }

  @Override
  public void injectMembers(PersonalContactCollectionFragment instance) {
    injectAppNameRepository(instance, appNameRepositoryProvider.get());
  }

  public static void injectAppNameRepository(PersonalContactCollectionFragment instance,
      AppNameRepository appNameRepository) {
    instance.appNameRepository = appNameRepository;
  }
}
