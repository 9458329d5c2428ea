/*
 * Gson deserializer for the sealed AI message type: it reads the "action" string and hands the
 * whole JSON to the plain gson instance for the matching concrete class.
 */
package com.renvevex.lime.hlsdk.message.ai.data.mapper

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.renvevex.lime.hlsdk.message.ai.data.model.BaseAiChatMessage
import com.renvevex.lime.hlsdk.message.ai.data.model.EnableAiChatMessage
import com.renvevex.lime.hlsdk.message.ai.data.model.TextFromAiChatMessage
import com.renvevex.lime.hlsdk.message.ai.data.model.TextToAiChatMessage
import java.lang.reflect.Type

class AiChatMessageDeserializer(
    private val gson: Gson
): JsonDeserializer<BaseAiChatMessage> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): BaseAiChatMessage {
        // A missing "action" key falls through to the else branch.
        return when(json.asJsonObject["action"]?.asString) {
            // Example: {"action":"text_to_ai","parameters":{...}} becomes a TextToAiChatMessage.
            // Parsing into the concrete class, not the interface, means the call does not come
            // back into this deserializer.
            TextToAiChatMessage.ACTION -> gson.fromJson(json, TextToAiChatMessage::class.java)
            TextFromAiChatMessage.ACTION -> gson.fromJson(json, TextFromAiChatMessage::class.java)
            EnableAiChatMessage.ACTION -> gson.fromJson(json, EnableAiChatMessage::class.java)
            else -> {
                // Callers such as AiMessageMapper catch JsonParseException, so unknown or missing
                // actions end up there.
                throw JsonParseException("Invalid AI message json: $json")
            }
        }
    }
}
