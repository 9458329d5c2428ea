/*
 * Dagger factory for DrawableKnowledgeFactory. It holds one Provider per constructor argument, and
 * each get resolves all four and builds a new instance, so nothing is cached here. create only
 * wraps the providers, and newInstance builds the object directly from values already resolved.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.content.Context;

import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class DrawableKnowledgeFactory_Factory implements Factory<DrawableKnowledgeFactory> {
    /**
     * Providers for the four DrawableKnowledgeFactory constructor arguments, in the order
     * newInstance passes them on.
     */
    private final Provider<ResourceRepository> gssResourceRepositoryProvider;

    private final Provider<CoroutineScope> externalScopeProvider;

    private final Provider<Context> contextProvider;

    private final Provider<GssNetworkFacade> gssNetworkFacadeProvider;

    public DrawableKnowledgeFactory_Factory(
            Provider<ResourceRepository> gssResourceRepositoryProvider,
            Provider<CoroutineScope> externalScopeProvider,
            Provider<Context> contextProvider,
            Provider<GssNetworkFacade> gssNetworkFacadeProvider) {
        this.gssResourceRepositoryProvider = gssResourceRepositoryProvider;
        this.externalScopeProvider = externalScopeProvider;
        this.contextProvider = contextProvider;
        this.gssNetworkFacadeProvider = gssNetworkFacadeProvider;
    }

    @Override
    public DrawableKnowledgeFactory get() {
        return newInstance(gssResourceRepositoryProvider.get(), externalScopeProvider.get(), contextProvider.get(), gssNetworkFacadeProvider.get());
    }

    public static DrawableKnowledgeFactory_Factory create(
            Provider<ResourceRepository> gssResourceRepositoryProvider,
            Provider<CoroutineScope> externalScopeProvider,
            Provider<Context> contextProvider,
            Provider<GssNetworkFacade> gssNetworkFacadeProvider) {
        return new DrawableKnowledgeFactory_Factory(gssResourceRepositoryProvider, externalScopeProvider, contextProvider, gssNetworkFacadeProvider);
    }

    /**
     * Arguments go to the constructor in this order: repository, scope, context, network facade.
     */
    public static DrawableKnowledgeFactory newInstance(ResourceRepository gssResourceRepository,
                                                       CoroutineScope externalScope, Context context, GssNetworkFacade gssNetworkFacade) {
        return new DrawableKnowledgeFactory(gssResourceRepository, externalScope, context, gssNetworkFacade);
    }
}
