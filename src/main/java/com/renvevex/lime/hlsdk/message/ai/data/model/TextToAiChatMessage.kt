/*
 * Outgoing user text with the action "text_to_ai". Its content is the message inside its
 * parameters, and AiMessageMapper serializes it when sending.
 */
package com.renvevex.lime.hlsdk.message.ai.data.model

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.hlsdk.message.ai.data.model.parameters.TextChatMessageParams

data class TextToAiChatMessage(
    @SerializedName("action")
    override val action: String = ACTION,
    @SerializedName("parameters")
    val parameters: TextChatMessageParams
) : BaseAiChatMessage {
    companion object {
        const val ACTION = "text_to_ai"
    }

    override val content: String
        get() = parameters.message

    /**
     * Lets callers build a message from bare text, keeping the default action.
     */
    constructor(message: String) : this(parameters = TextChatMessageParams(message))
}
