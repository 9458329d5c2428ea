/*
 * Fills a SessionChatFragment's two injectable fields from Dagger providers. injectMembers pulls
 * one value from each provider and hands it to a static setter that writes the field directly. The
 * static setters can also be called on their own, for example by tests or other injectors, to set
 * one field without any provider.
 */
package com.renvevex.lime.message;

import com.renvevex.lime.hlsdk.di.Galdr;
import com.renvevex.lime.hlsdk.message.ResourceRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SessionChatFragment_MembersInjector implements MembersInjector<SessionChatFragment> {
  private final Provider<SessionChatViewModel.Factory> viewModelFactoryProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  public SessionChatFragment_MembersInjector(
      Provider<SessionChatViewModel.Factory> viewModelFactoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
  }

  public static MembersInjector<SessionChatFragment> create(
      Provider<SessionChatViewModel.Factory> viewModelFactoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider) {
    return new SessionChatFragment_MembersInjector(viewModelFactoryProvider, resourceRepositoryProvider);
  }

  @Override
  public void injectMembers(SessionChatFragment instance) {
    // Both providers are queried on every injection call, and the view-model factory is always
    // assigned before the resource repository.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectResourceRepository(instance, resourceRepositoryProvider.get());
  }

  /**
   * Writes straight to the field, so the fragment's field must stay visible to this package rather
   * than private.
   */
  public static void injectViewModelFactory(SessionChatFragment instance,
      SessionChatViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  @Galdr
  public static void injectResourceRepository(SessionChatFragment instance,
      ResourceRepository resourceRepository) {
    instance.resourceRepository = resourceRepository;
  }
}
