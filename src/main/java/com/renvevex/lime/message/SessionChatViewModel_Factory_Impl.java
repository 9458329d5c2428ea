/*
 * Adapts SessionChatViewModel_Factory to the SessionChatViewModel.Factory interface by forwarding
 * each create call, state handle included, to the delegate's get.
 */
package com.renvevex.lime.message;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * Dagger boilerplate.
 */
public final class SessionChatViewModel_Factory_Impl implements SessionChatViewModel.Factory {
  private final SessionChatViewModel_Factory delegateFactory;

  SessionChatViewModel_Factory_Impl(SessionChatViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public SessionChatViewModel create(SavedStateHandle stateHandle) {
    return delegateFactory.get(stateHandle);
  }

  /**
   * Both static methods wrap one new adapter in InstanceFactory, so every get on the returned
   * provider yields that same adapter; they differ only in which Provider type they declare.
   */
  public static Provider<SessionChatViewModel.Factory> create(
      SessionChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new SessionChatViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<SessionChatViewModel.Factory> createFactoryProvider(
      SessionChatViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new SessionChatViewModel_Factory_Impl(delegateFactory));
  }
}
