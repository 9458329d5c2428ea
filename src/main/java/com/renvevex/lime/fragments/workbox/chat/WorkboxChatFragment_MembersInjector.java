/*
 * Puts a chat view-model factory into a chat fragment's field once the fragment exists.
 * injectMembers asks the stored provider for a factory on each call and delegates to the static
 * injectViewModelFactory. That method only assigns the field, so it also works without a provider.
 */
package com.renvevex.lime.fragments.workbox.chat;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WorkboxChatFragment_MembersInjector implements MembersInjector<WorkboxChatFragment> {
  private final Provider<WorkboxChatViewModel.Factory> viewModelFactoryProvider;

  public WorkboxChatFragment_MembersInjector(
      Provider<WorkboxChatViewModel.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<WorkboxChatFragment> create(
      Provider<WorkboxChatViewModel.Factory> viewModelFactoryProvider) {
    return new WorkboxChatFragment_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(WorkboxChatFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(WorkboxChatFragment instance,
      WorkboxChatViewModel.Factory viewModelFactory) {
    // This is a plain field write, so the fragment's viewModelFactory must not be private.
    instance.viewModelFactory = viewModelFactory;
  }
}
