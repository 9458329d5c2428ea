/*
 * Reply from the AI with the action "text_from_ai". Its content is the message text inside its
 * parameters, which mappers show in the chat.
 */
package com.renvevex.lime.hlsdk.message.ai.data.model

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.hlsdk.message.ai.data.model.parameters.TextChatMessageParams

data class TextFromAiChatMessage(
    @SerializedName("action")
    override val action: String = ACTION,
    @SerializedName("parameters")
    val parameters: TextChatMessageParams
) : BaseAiChatMessage {
    companion object {
        const val ACTION = "text_from_ai"
    }

    override val content: String
        get() = parameters.message
}
