/*
 * Fills the two injectable fields of an existing ChatBoxFragment: injectMembers takes one value
 * from each stored provider and writes it through the static setters. Those setters assign the
 * fragment's fields directly, so the fields must be reachable from this package rather than
 * private.
 */
package com.renvevex.lime.hlsdk.message.gss;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.hlsdk.di.Gss;
import com.renvevex.lime.hlsdk.message.ResourceRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatBoxFragment_MembersInjector implements MembersInjector<ChatBoxFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  public ChatBoxFragment_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
  }

  public static MembersInjector<ChatBoxFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider) {
    return new ChatBoxFragment_MembersInjector(viewModelFactoryProvider, resourceRepositoryProvider);
  }

  @Override
  public void injectMembers(ChatBoxFragment instance) {
    // Each injection asks the providers again, so a fragment injected twice may get different
    // objects if the providers do not cache.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectResourceRepository(instance, resourceRepositoryProvider.get());
  }

  public static void injectViewModelFactory(ChatBoxFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  @Gss
  public static void injectResourceRepository(ChatBoxFragment instance,
      ResourceRepository resourceRepository) {
    // No null check: whatever value is passed replaces the current field.
    instance.resourceRepository = resourceRepository;
  }
}
