/*
 * Supplies an AiChatMessageDeserializer by passing a Gson from its provider to
 * AiMapperModule.provideAiChatMessageDeserializer. get() and the static provide method follow the
 * same path. A null result from the module stops with a NullPointerException raised by
 * Preconditions.checkNotNullFromProvides.
 */
package com.renvevex.lime.hlsdk.message.di.ai;

import com.google.gson.Gson;
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiChatMessageDeserializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AiMapperModule_ProvideAiChatMessageDeserializerFactory implements Factory<AiChatMessageDeserializer> {
  private final Provider<Gson> gsonProvider;

  public AiMapperModule_ProvideAiChatMessageDeserializerFactory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AiChatMessageDeserializer get() {
    return provideAiChatMessageDeserializer(gsonProvider.get());
  }

  public static AiMapperModule_ProvideAiChatMessageDeserializerFactory create(
      Provider<Gson> gsonProvider) {
    return new AiMapperModule_ProvideAiChatMessageDeserializerFactory(gsonProvider);
  }

  /**
   * Usable without a provider when a Gson is already at hand.
   */
  public static AiChatMessageDeserializer provideAiChatMessageDeserializer(Gson gson) {
    return Preconditions.checkNotNullFromProvides(AiMapperModule.provideAiChatMessageDeserializer(gson));
  }
}
