/*
 * Holds one AI summary chat entry: the summary text to show, and a callback that receives that
 * text when it is shared to the chat.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable

data class AiSummaryMessageUi(
    override val id: String,
    override val serverId: String?,
    val message: String,
    override val timestamp: Timestamp,
    override val participant: AbstractNamedAvatarIdentifiable?,
    val onShareToChatClick: (String) -> Unit,
) : ChatMessageItem
