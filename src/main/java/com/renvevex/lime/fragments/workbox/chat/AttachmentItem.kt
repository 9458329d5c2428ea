/*
 * Pairs a workbox chat message with its optional signed attachment URL.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

data class AttachmentItem(
    val message: BaseWorkboxChatMessage,
    val signedUrl: String?
)
