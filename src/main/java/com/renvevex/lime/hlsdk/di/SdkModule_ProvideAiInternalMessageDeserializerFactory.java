/*
 * Supplies an AiInternalMessageDeserializer to Dagger by pulling a Gson from the injected provider
 * on every get() call and passing it to SdkModule.provideAiInternalMessageDeserializer. The static
 * create and provide methods let callers build the factory or obtain a value directly, and both
 * paths share the same null check on the module's result.
 */
package com.renvevex.lime.hlsdk.di;

import com.google.gson.Gson;
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiInternalMessageDeserializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SdkModule_ProvideAiInternalMessageDeserializerFactory implements Factory<AiInternalMessageDeserializer> {
  /**
   * Held as a provider rather than a value, so the Gson is fetched only when get() runs, not when
   * the factory is built.
   */
  private final Provider<Gson> gsonProvider;

  public SdkModule_ProvideAiInternalMessageDeserializerFactory(Provider<Gson> gsonProvider) {
    this.gsonProvider = gsonProvider;
  }

  @Override
  public AiInternalMessageDeserializer get() {
    return provideAiInternalMessageDeserializer(gsonProvider.get());
  }

  public static SdkModule_ProvideAiInternalMessageDeserializerFactory create(
      Provider<Gson> gsonProvider) {
    return new SdkModule_ProvideAiInternalMessageDeserializerFactory(gsonProvider);
  }

  public static AiInternalMessageDeserializer provideAiInternalMessageDeserializer(Gson gson) {
    return Preconditions.checkNotNullFromProvides(SdkModule.provideAiInternalMessageDeserializer(gson));
  }
}
