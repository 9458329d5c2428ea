/*
 * Immutable event describing one change to a workbox message, including its raw payload and the
 * unread count.
 */
package com.renvevex.lime.hlsdk.client.events

import java.io.Serializable
import java.util.HashMap

data class WorkboxMessageUpdatedEvent (
    val userId: Serializable,
    val workboxId: Serializable,
    val messageId: Serializable,
    val action: String,
    val rawMessage: HashMap<String, Any?>,
    val unreadMessagesCount: Serializable
)
