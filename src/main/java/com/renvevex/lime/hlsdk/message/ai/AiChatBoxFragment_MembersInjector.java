/*
 * Fills the two injectable fields of an AiChatBoxFragment, its ViewModelProvider.Factory and its
 * ResourceRepository, from providers held by the injector. injectMembers pulls one value from each
 * provider and hands it to a static setter: the view model factory first, then the resource
 * repository. The static setters can also be called directly with values already in hand. They
 * assign the fields directly, so those fields cannot be private in AiChatBoxFragment.
 */
package com.renvevex.lime.hlsdk.message.ai;

import androidx.lifecycle.ViewModelProvider;

import com.renvevex.lime.hlsdk.di.Gss;
import com.renvevex.lime.hlsdk.message.ResourceRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AiChatBoxFragment_MembersInjector implements MembersInjector<AiChatBoxFragment> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  private final Provider<ResourceRepository> resourceRepositoryProvider;

  public AiChatBoxFragment_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.resourceRepositoryProvider = resourceRepositoryProvider;
  }

  public static MembersInjector<AiChatBoxFragment> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider,
      Provider<ResourceRepository> resourceRepositoryProvider) {
    return new AiChatBoxFragment_MembersInjector(viewModelFactoryProvider, resourceRepositoryProvider);
  }

  @Override
  public void injectMembers(AiChatBoxFragment instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
    injectResourceRepository(instance, resourceRepositoryProvider.get());
  }

  public static void injectViewModelFactory(AiChatBoxFragment instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }

  @Gss
  public static void injectResourceRepository(AiChatBoxFragment instance,
      ResourceRepository resourceRepository) {
    instance.resourceRepository = resourceRepository;
  }
}
