/*
 * Points the shared GSS network data source at the AI chat: it takes the chat id and message
 * stream from the facade's AI chat members, and uses the mapper marked @AiChat to convert message
 * bodies.
 */
package com.renvevex.lime.hlsdk.message.ai.data

import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.lime.hlsdk.di.AiChat
import com.renvevex.lime.hlsdk.di.AiChatScope
import com.renvevex.lime.hlsdk.message.gss.GssBasedNetworkDataSource
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

@AiChatScope
class AiChatNetworkDataSource @Inject constructor(
    gssNetworkFacade: GssNetworkFacade,
    @AiChat messageMapper: GssMessageMapper
) : GssBasedNetworkDataSource(gssNetworkFacade, messageMapper) {
    /**
     * Read from the facade on each access, so it reflects the facade's current AI chat id, which
     * may be null.
     */
    override val chatId: String? get() = gssNetworkFacade.aiChatId

    override fun getChatMessagesFlow(): Flow<List<ChatMessage>> {
        return gssNetworkFacade.aiChatMessages
    }
}
