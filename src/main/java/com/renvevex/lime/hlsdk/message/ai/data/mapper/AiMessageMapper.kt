/*
 * Converts between plain chat text and the AI JSON wire format: outgoing text becomes a text_to_ai
 * message, and incoming JSON is reduced to its content.
 */
package com.renvevex.lime.hlsdk.message.ai.data.mapper

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.renvevex.lime.hlsdk.message.ai.data.model.BaseAiChatMessage
import com.renvevex.lime.hlsdk.message.ai.data.model.TextToAiChatMessage
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper
import timber.log.Timber

class AiMessageMapper(
    private val gson: Gson
) : GssMessageMapper {
    override fun mapFromServerFormat(original: String): String {
        return try {
            // Reads the JSON as the sealed base type, so the concrete class comes from its action.
            gson.fromJson(original,
                BaseAiChatMessage::class.java).content
        } catch (e: JsonParseException) {
            Timber.e(e, "Failed to parse server AI message")
            // If parsing fails, the raw server string is returned unchanged instead of throwing.
            original
        }
    }

    override fun mapToServerFormat(message: String): String {
        // "hi" becomes JSON with action "text_to_ai" and the text in its parameters.
        return gson.toJson(TextToAiChatMessage(message))
    }
}
