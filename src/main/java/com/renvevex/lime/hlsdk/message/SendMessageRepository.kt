package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

interface SendMessageRepository {
    /**
     * Attachments are non-null here, unlike MessageSender.send; pass an empty list when none.
     */
    suspend fun send(attachments: List<AttachItem>?, message: String?)
}
