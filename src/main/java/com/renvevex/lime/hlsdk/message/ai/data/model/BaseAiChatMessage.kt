/*
 * Shared shape of AI chat messages: a wire action tag and display text.
 */
package com.renvevex.lime.hlsdk.message.ai.data.model

sealed interface BaseAiChatMessage {
    val action: String
    val content: String
}
