package com.renvevex.lime.hlsdk.message.ai.data.mapper

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.lime.hlsdk.message.ai.data.model.BaseAiChatMessage
import timber.log.Timber

/**
 * Turns the body of a raw server ChatMessage into an AI chat message,
 * or null if it can't be parsed.
 */
class AiInternalMessageDeserializer(private val gson: Gson) {

    fun deserialize(chatMessage: ChatMessage): BaseAiChatMessage? {
        return try {
            // BaseAiChatMessage is an interface, so gson needs a deserializer registered for it to
            // parse this.
            gson.fromJson(chatMessage.body, BaseAiChatMessage::class.java)
        } catch (e: JsonParseException) {
            // Only JsonParseException is caught; other exceptions reach the caller.
            Timber.e(e, "Failed to parse server AI message")
            null
        }
    }
}
