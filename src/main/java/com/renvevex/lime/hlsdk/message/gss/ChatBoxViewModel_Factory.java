/*
 * Creates ChatBoxViewModel objects for Dagger from three providers, for the send, resource and
 * load repositories, held from construction. Every get() pulls a value from each provider and
 * hands the three to newInstance, which calls the view model constructor with them in that same
 * order.
 */
package com.renvevex.lime.hlsdk.message.gss;

import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.SendMessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ChatBoxViewModel_Factory implements Factory<ChatBoxViewModel> {
  private final Provider<SendMessageRepository> sendMessageRepositoryProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  private final Provider<LoadMessageRepository> loadMessageRepositoryProvider;

  public ChatBoxViewModel_Factory(Provider<SendMessageRepository> sendMessageRepositoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<LoadMessageRepository> loadMessageRepositoryProvider) {
    this.sendMessageRepositoryProvider = sendMessageRepositoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.loadMessageRepositoryProvider = loadMessageRepositoryProvider;
  }

  @Override
  public ChatBoxViewModel get() {
    // Providers are asked send, resource, load, left to right, once per call; the factory keeps no
    // instance between calls.
    return newInstance(sendMessageRepositoryProvider.get(), resourceRepositoryProvider.get(), loadMessageRepositoryProvider.get());
  }

  public static ChatBoxViewModel_Factory create(
      Provider<SendMessageRepository> sendMessageRepositoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<LoadMessageRepository> loadMessageRepositoryProvider) {
    return new ChatBoxViewModel_Factory(sendMessageRepositoryProvider, resourceRepositoryProvider, loadMessageRepositoryProvider);
  }

  /**
   * Callers that already hold the three repositories can use this directly; its parameter order is
   * the constructor's order.
   */
  public static ChatBoxViewModel newInstance(SendMessageRepository sendMessageRepository,
      ResourceRepository resourceRepository, LoadMessageRepository loadMessageRepository) {
    return new ChatBoxViewModel(sendMessageRepository, resourceRepository, loadMessageRepository);
  }
}
