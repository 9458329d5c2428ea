/*
 * Supplies a Gson instance built by AiMapperModule.provideGsonForAiMessageMapper around an
 * AiChatMessageDeserializer. get() resolves the deserializer from its provider and delegates to
 * the static method. Preconditions.checkNotNullFromProvides turns a null module result into a
 * NullPointerException.
 */
package com.renvevex.lime.hlsdk.message.di.ai;

import com.google.gson.Gson;
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiChatMessageDeserializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AiMapperModule_ProvideGsonForAiMessageMapperFactory implements Factory<Gson> {
  private final Provider<AiChatMessageDeserializer> aiChatMessageDeserializerProvider;

  public AiMapperModule_ProvideGsonForAiMessageMapperFactory(
      Provider<AiChatMessageDeserializer> aiChatMessageDeserializerProvider) {
    this.aiChatMessageDeserializerProvider = aiChatMessageDeserializerProvider;
  }

  @Override
  public Gson get() {
    return provideGsonForAiMessageMapper(aiChatMessageDeserializerProvider.get());
  }

  public static AiMapperModule_ProvideGsonForAiMessageMapperFactory create(
      Provider<AiChatMessageDeserializer> aiChatMessageDeserializerProvider) {
    return new AiMapperModule_ProvideGsonForAiMessageMapperFactory(aiChatMessageDeserializerProvider);
  }

  public static Gson provideGsonForAiMessageMapper(
      AiChatMessageDeserializer aiChatMessageDeserializer) {
    return Preconditions.checkNotNullFromProvides(AiMapperModule.provideGsonForAiMessageMapper(aiChatMessageDeserializer));
  }
}
