/*
 * Builds AiChatBoxViewModel instances from a send-message repository, a resource repository and a
 * load-message repository. get() resolves the three providers and passes the results to
 * newInstance, which calls the constructor. create wraps providers into a factory, while
 * newInstance lets callers build a view model from values they already hold.
 */
package com.renvevex.lime.hlsdk.message.ai;

import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.SendMessageRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AiChatBoxViewModel_Factory implements Factory<AiChatBoxViewModel> {
  private final Provider<SendMessageRepository> sendMessageRepositoryProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  private final Provider<LoadMessageRepository> loadMessageRepositoryProvider;

  public AiChatBoxViewModel_Factory(
      Provider<SendMessageRepository> sendMessageRepositoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<LoadMessageRepository> loadMessageRepositoryProvider) {
    this.sendMessageRepositoryProvider = sendMessageRepositoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
    this.loadMessageRepositoryProvider = loadMessageRepositoryProvider;
  }

  @Override
  public AiChatBoxViewModel get() {
    return newInstance(sendMessageRepositoryProvider.get(), resourceRepositoryProvider.get(), loadMessageRepositoryProvider.get());
  }

  public static AiChatBoxViewModel_Factory create(
      Provider<SendMessageRepository> sendMessageRepositoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider,
      Provider<LoadMessageRepository> loadMessageRepositoryProvider) {
    return new AiChatBoxViewModel_Factory(sendMessageRepositoryProvider, resourceRepositoryProvider, loadMessageRepositoryProvider);
  }

  /**
   * Argument order matches the AiChatBoxViewModel constructor: send repository, then resource
   * repository, then load repository.
   */
  public static AiChatBoxViewModel newInstance(SendMessageRepository sendMessageRepository,
      ResourceRepository resourceRepository, LoadMessageRepository loadMessageRepository) {
    return new AiChatBoxViewModel(sendMessageRepository, resourceRepository, loadMessageRepository);
  }
}
