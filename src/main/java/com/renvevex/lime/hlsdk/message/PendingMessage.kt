/*
 * Holds an outgoing message's text or attachment together with the chat UI entry shown for it.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

internal data class PendingMessage(
    val id: String,
    val message: String?,
    val attachItem: AttachItem?,
    val chatMessageUi: ChatMessageUi
)
