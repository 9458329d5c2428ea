/*
 * Contract for sending optional attachments and optional text in one suspending call.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

interface SendMessageRepository {
    suspend fun send(attachments: List<AttachItem>?, message: String?)
}
