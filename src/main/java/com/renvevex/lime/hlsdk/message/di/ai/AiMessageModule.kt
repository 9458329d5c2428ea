/*
 * Builds the AI chat on the same repository classes as the regular chat. GssMessageRepository and
 * GssLoadMessageRepository are made from AiChatNetworkDataSource cast to
 * GssBasedNetworkDataSource, and loading uses an AiMessageMapper in place of the Gss mapper. The
 * results are exposed under @AiChat and created once per AiChatScope, while the resource
 * repository still comes from the @Gss binding.
 */
package com.renvevex.lime.hlsdk.message.di.ai

import com.google.gson.Gson
import com.renvevex.lime.hlsdk.di.AiChat
import com.renvevex.lime.hlsdk.di.AiChatScope
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.LoadMessageRepository
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.SendMessageRepository
import com.renvevex.lime.hlsdk.message.ai.data.AiChatNetworkDataSource
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiMessageMapper
import com.renvevex.lime.hlsdk.message.gss.GssBasedNetworkDataSource
import com.renvevex.lime.hlsdk.message.gss.GssLoadMessageRepository
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper
import com.renvevex.lime.hlsdk.message.gss.GssMessageRepository
import dagger.Module
import dagger.Provides
import kotlin.jvm.JvmStatic

@Module
object AiMessageModule {

  @AiChat @Provides
  @AiChatScope
  @JvmStatic
  fun provideAiMessageRepository(networkDataSource: AiChatNetworkDataSource): SendMessageRepository {
    // The cast throws ClassCastException during injection if AiChatNetworkDataSource is not a
    // GssBasedNetworkDataSource.
    return GssMessageRepository(networkDataSource as GssBasedNetworkDataSource)
  }

  @AiChat
  @Provides
  @AiChatScope
  @JvmStatic
  fun provideAiMessageMapper(@AiChat gson: Gson): GssMessageMapper {
    // Returned as GssMessageMapper so GssLoadMessageRepository can take it; it parses with the
    // @AiChat Gson, which routes BaseAiChatMessage through the deserializer registered in
    // AiMapperModule.
    return AiMessageMapper(gson)
  }

  @AiChat
  @Provides
  @AiChatScope
  @JvmStatic
  fun provideAiLoadMessageRepository(
    networkDataSource: AiChatNetworkDataSource,
    @Gss resourceRepository: ResourceRepository,
    @AiChat aiMessageMapper: GssMessageMapper
  ): LoadMessageRepository{
    // The @AiChat qualifier on the mapper selects AiMessageMapper rather than the @Gss mapper.
    return GssLoadMessageRepository(networkDataSource as GssBasedNetworkDataSource, resourceRepository, aiMessageMapper)
  }


}
