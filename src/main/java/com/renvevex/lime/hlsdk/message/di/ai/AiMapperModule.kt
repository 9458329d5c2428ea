/*
 * Builds the Gson used for AI chat messages. A deserializer is built from the unqualified Gson and
 * registered for BaseAiChatMessage, and the resulting Gson is exposed under @AiChat, once per
 * SdkScope.
 */
package com.renvevex.lime.hlsdk.message.di.ai

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.renvevex.lime.hlsdk.di.AiChat
import com.renvevex.lime.hlsdk.di.SdkScope
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiChatMessageDeserializer
import com.renvevex.lime.hlsdk.message.ai.data.model.BaseAiChatMessage
import dagger.Module
import dagger.Provides
import kotlin.jvm.JvmStatic

@Module
object AiMapperModule {

  @SdkScope
  @Provides
  @JvmStatic
  fun provideAiChatMessageDeserializer(gson: Gson): AiChatMessageDeserializer {
    return AiChatMessageDeserializer(gson)
  }

  @AiChat
  @SdkScope
  @Provides
  @JvmStatic
  fun provideGsonForAiMessageMapper(aiChatMessageDeserializer: AiChatMessageDeserializer): Gson{
    // Only BaseAiChatMessage goes through the custom deserializer, and every other type uses
    // Gson's default reflection handling.
    return  GsonBuilder().registerTypeAdapter(BaseAiChatMessage::class.java, aiChatMessageDeserializer).create()
  }

}
