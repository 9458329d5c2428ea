/*
 * Binds the base data source to the facade's public chat, so the chat id and the message flow both
 * come from public-chat properties.
 */
package com.renvevex.lime.hlsdk.message.gss

import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.di.SdkScope
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject

@SdkScope
class GssNetworkDataSource @Inject constructor(gssNetworkFacade: GssNetworkFacade,
                                               @Gss messageMapper: GssMessageMapper)
    : GssBasedNetworkDataSource(gssNetworkFacade, messageMapper) {

    /**
     * The getter reads the facade on each access, so the value may differ between calls.
     */
    override val chatId: String?
        get() = gssNetworkFacade.publicChatId

    override fun getChatMessagesFlow(): Flow<List<ChatMessage>?> {
        return gssNetworkFacade.publicChatMessages
    }
}
