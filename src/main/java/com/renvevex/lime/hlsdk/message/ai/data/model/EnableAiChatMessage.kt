/*
 * AI message with the action "enable_ai" and its parameters. It carries no chat text, so its
 * content is always the fixed string "enable_ai".
 */
package com.renvevex.lime.hlsdk.message.ai.data.model

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.hlsdk.message.ai.data.model.parameters.EnableAiMessageParams

data class EnableAiChatMessage(
    @SerializedName("action")
    override val action: String = ACTION,
    @SerializedName("parameters")
    val parameters: EnableAiMessageParams
) : BaseAiChatMessage {
    companion object {
        const val ACTION = "enable_ai"
    }

    override val content: String
        get() {
            return "enable_ai"
        }
}
