/*
 * Builds SessionChatViewModel instances that combine four repositories from Dagger providers with
 * a SavedStateHandle supplied by the caller at creation time. The providers are stored on
 * construction but only queried inside get, so each new view model asks every provider afresh.
 * create and the constructor are interchangeable, and newInstance is the single place that calls
 * the view model constructor.
 */
package com.renvevex.lime.message;

import androidx.lifecycle.SavedStateHandle;

import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.SendMessageRepository;

import javax.inject.Provider;

public final class SessionChatViewModel_Factory {
  private final Provider<SendMessageRepository> sendMessageRepositoryProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  private final Provider<LoadMessageRepository> loadMessageRepositoryProvider;

  private final Provider<ChatDeleteRepository> chatDeleteRepositoryProvider;

  public SessionChatViewModel_Factory(
      Provider<SendMessageRepository> sendMessageRepositoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<LoadMessageRepository> loadMessageRepositoryProvider,
      Provider<ChatDeleteRepository> chatDeleteRepositoryProvider) {
    this.sendMessageRepositoryProvider = sendMessageRepositoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.loadMessageRepositoryProvider = loadMessageRepositoryProvider;
    this.chatDeleteRepositoryProvider = chatDeleteRepositoryProvider;
  }

  /**
   * The state handle is not injectable, so it is passed in on each call;
   * SessionChatViewModel_Factory_Impl forwards its create call here.
   */
  public SessionChatViewModel get(SavedStateHandle stateHandle) {
    return newInstance(sendMessageRepositoryProvider.get(), resourceRepositoryProvider.get(), loadMessageRepositoryProvider.get(), chatDeleteRepositoryProvider.get(), stateHandle);
  }

  public static SessionChatViewModel_Factory create(
      Provider<SendMessageRepository> sendMessageRepositoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<LoadMessageRepository> loadMessageRepositoryProvider,
      Provider<ChatDeleteRepository> chatDeleteRepositoryProvider) {
    return new SessionChatViewModel_Factory(sendMessageRepositoryProvider, resourceRepositoryProvider, loadMessageRepositoryProvider, chatDeleteRepositoryProvider);
  }

  /**
   * Arguments must stay in the view model constructor's order: the send, resource and load message
   * repositories, then the chat delete repository, then the state handle.
   */
  public static SessionChatViewModel newInstance(SendMessageRepository sendMessageRepository,
      ResourceRepository resourceRepository, LoadMessageRepository loadMessageRepository,
      ChatDeleteRepository chatDeleteRepository, SavedStateHandle stateHandle) {
    return new SessionChatViewModel(sendMessageRepository, resourceRepository, loadMessageRepository, chatDeleteRepository, stateHandle);
  }
}
