/*
 * Chat message text and its content type, which defaults to text/plain; Gson writes the second as
 * content_type.
 */
package com.renvevex.lime.hlsdk.message.ai.data.model.parameters

import com.google.gson.annotations.SerializedName

data class TextChatMessageParams(
    @SerializedName("message")
    val message: String,
    @SerializedName("content_type")
    val contentType: String = "text/plain" // Default mime type
)
