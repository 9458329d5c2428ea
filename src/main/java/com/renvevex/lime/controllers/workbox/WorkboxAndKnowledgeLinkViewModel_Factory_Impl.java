/*
 * Adapts WorkboxAndKnowledgeLinkViewModel_Factory to the view model's Factory interface, so
 * callers pass only a SavedStateHandle and the delegate supplies the repository. Both static
 * methods wrap one new adapter in an InstanceFactory, whose get returns that same adapter every
 * time; they differ only in the Provider type they declare.
 */
package com.renvevex.lime.controllers.workbox;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class WorkboxAndKnowledgeLinkViewModel_Factory_Impl implements WorkboxAndKnowledgeLinkViewModel.Factory {
  private final WorkboxAndKnowledgeLinkViewModel_Factory delegateFactory;

  WorkboxAndKnowledgeLinkViewModel_Factory_Impl(
      WorkboxAndKnowledgeLinkViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public WorkboxAndKnowledgeLinkViewModel create(SavedStateHandle savedStateHandle) {
    return delegateFactory.get(savedStateHandle);
  }

  public static Provider<WorkboxAndKnowledgeLinkViewModel.Factory> create(
      WorkboxAndKnowledgeLinkViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxAndKnowledgeLinkViewModel_Factory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<WorkboxAndKnowledgeLinkViewModel.Factory> createFactoryProvider(
      WorkboxAndKnowledgeLinkViewModel_Factory delegateFactory) {
    return InstanceFactory.create(new WorkboxAndKnowledgeLinkViewModel_Factory_Impl(delegateFactory));
  }
}
