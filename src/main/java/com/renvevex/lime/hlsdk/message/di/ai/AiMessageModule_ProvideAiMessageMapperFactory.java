/*
 * Supplies a GssMessageMapper from a Gson by calling AiMessageModule.provideAiMessageMapper. get()
 * resolves the Gson provider and delegates to the static method, where
 * Preconditions.checkNotNullFromProvides throws a NullPointerException if the module returns null.
 * The result is the mapper type that AiMessageModule_ProvideAiLoadMessageRepositoryFactory takes
 * as its third argument.
 */
package com.renvevex.lime.hlsdk.message.di.ai;

import com.google.gson.Gson;
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AiMessageModule_ProvideAiMessageMapperFactory implements Factory<GssMessageMapper> {
  private final Provider<Gson> gsonProvider;

  public AiMessageModule_ProvideAiMessageMapperFactory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public GssMessageMapper get() {
    return provideAiMessageMapper(gsonProvider.get());
  }

  public static AiMessageModule_ProvideAiMessageMapperFactory create(Provider<Gson> gsonProvider) {
    return new AiMessageModule_ProvideAiMessageMapperFactory(gsonProvider);
  }

  public static GssMessageMapper provideAiMessageMapper(Gson gson) {
    return Preconditions.checkNotNullFromProvides(AiMessageModule.provideAiMessageMapper(gson));
  }
}
