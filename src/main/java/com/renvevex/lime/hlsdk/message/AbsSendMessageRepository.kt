/*
 * Sends a message in a fixed order: each attachment first, one at a time in list order, then the
 * text, with subclasses doing the actual delivery.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

abstract class AbsSendMessageRepository : SendMessageRepository {

    override suspend fun send(attachments: List<AttachItem>?, message: String?) {
        attachments?.forEach { sendAttachment(it) }
        sendMessage(message)
    }

    protected abstract suspend fun sendMessage(message: String?)

    protected abstract suspend fun sendAttachment(item: AttachItem)

}
