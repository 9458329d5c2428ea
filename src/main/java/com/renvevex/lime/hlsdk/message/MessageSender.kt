/*
 * Base for message senders: send calls the subclass hooks, waiting for each attachment to finish
 * before sending the text.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

internal abstract class MessageSender {

    /**
     * Sends each attachment in order, then the text message.
     */
    suspend fun send(attachments: List<AttachItem>?, message: String?) {
        attachments?.forEach { sendAttachment(it) }
        // Runs even when the message is null or there are no attachments, so subclasses must
        // handle a null text.
        sendTextMessage(message)
    }

    protected abstract suspend fun sendTextMessage(message: String?)
    protected abstract suspend fun sendAttachment(attachAttachItem: AttachItem)

    abstract val schemaName: String
}
