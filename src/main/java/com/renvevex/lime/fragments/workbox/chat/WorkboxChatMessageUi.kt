/*
 * Wraps one chat message for a list row with sender name, display flags and click handlers; the
 * diff callback compares neither senderName, workboxCreator nor the handlers.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

data class WorkboxChatMessageUi(
    val message: BaseWorkboxChatMessage,
    val senderName: String,
    val showAvatar: Boolean,
    val showErrorFailed: Boolean,
    val workboxCreator: String? = null,
    val onClickListener: (BaseWorkboxChatMessage) -> Unit,
    val onLongClickListener: (BaseWorkboxChatMessage) -> Unit,
    val isEditing: Boolean = false
)
