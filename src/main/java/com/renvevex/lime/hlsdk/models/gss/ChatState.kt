/*
 * Immutable snapshot pairing chats with seen-message timestamps, both string-keyed and empty by
 * default.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.Chat

data class ChatState (
    val chats: Map<String, Chat> = mapOf(),
    val seenMessageTimestamps: Map<String, Double> = mapOf(),
)
