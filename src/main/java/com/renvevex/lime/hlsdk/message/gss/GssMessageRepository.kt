/*
 * Sends text and attachments through the GSS data source and discards its Boolean results, so
 * callers never learn of a failure.
 */
package com.renvevex.lime.hlsdk.message.gss

import com.renvevex.lime.hlsdk.message.AbsSendMessageRepository
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

class GssMessageRepository(private val networkDataSource: GssBasedNetworkDataSource) : AbsSendMessageRepository() {

    override suspend fun sendMessage(message: String?) {
        // Null or empty text is dropped without any network call.
        if (!message.isNullOrEmpty()) {
            networkDataSource.sendMessage(message)
        }
    }

    override suspend fun sendAttachment(item: AttachItem) {
        networkDataSource.sendAttachment(item.mimeType, item.uri, item.size, item.fileName)
    }
}
