/*
 * Dagger members injector for TelestrationManager. It holds a provider of
 * DrawableKnowledgeFactory, and on injectMembers it asks that provider for a factory and writes it
 * into the manager's package-visible field.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TelestrationManager_MembersInjector implements MembersInjector<TelestrationManager> {
  private final Provider<DrawableKnowledgeFactory> drawableKnowledgeFactoryProvider;

  public TelestrationManager_MembersInjector(
      Provider<DrawableKnowledgeFactory> drawableKnowledgeFactoryProvider) {
    this.drawableKnowledgeFactoryProvider = drawableKnowledgeFactoryProvider;
  }

  public static MembersInjector<TelestrationManager> create(
      Provider<DrawableKnowledgeFactory> drawableKnowledgeFactoryProvider) {
    return new TelestrationManager_MembersInjector(drawableKnowledgeFactoryProvider);
  }

  @Override
  public void injectMembers(TelestrationManager instance) {
    // The provider is queried on each injection, so the manager gets whatever instance the
    // provider supplies at that moment.
    injectDrawableKnowledgeFactory(instance, drawableKnowledgeFactoryProvider.get());
  }

  /**
   * Assigns the given factory directly, with no provider involved.
   */
  public static void injectDrawableKnowledgeFactory(
      TelestrationManager instance, DrawableKnowledgeFactory drawableKnowledgeFactory) {
    instance.drawableKnowledgeFactory = drawableKnowledgeFactory;
  }
}
