/*
 * Adapts the chat factory's get(handle) to the WorkboxChatViewModel.Factory interface, so callers
 * supply only a SavedStateHandle. Both static methods wrap one new adapter in an InstanceFactory,
 * giving a provider that returns that same adapter every time. They differ only in which Provider
 * type they declare.
 */
package com.renvevex.lime.fragments.workbox.chat;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxChatViewModel_Factory_Impl implements WorkboxChatViewModel.Factory {
  private final WorkboxChatViewModel_Factory delegateFactory;

  WorkboxChatViewModel_Factory_Impl(WorkboxChatViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxChatViewModel create(SavedStateHandle handle) {
    return delegateFactory.get(handle);
  }

  public static Provider<WorkboxChatViewModel.Factory> create(
      WorkboxChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxChatViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WorkboxChatViewModel.Factory> createFactoryProvider(
      WorkboxChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxChatViewModel_Factory_Impl(delegateFactory));
  }
}
