/*
 * Chat screen state: the message list plus optional updated, long-clicked and full-screen items.
 */
package com.renvevex.lime.hlsdk.message

data class ChatUiState(
    val chatList: List<ChatMessageItem>,
    val updatedMessage: ChatMessageUi? = null,
    val longClickItem: LongClickItem? = null,
    val fullScreenItem: FullScreenItem? = null
)
