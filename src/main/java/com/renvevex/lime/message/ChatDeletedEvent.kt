/*
 * Default instance means no deletion; userName names the deleting user.
 */
package com.renvevex.lime.message

data class ChatDeletedEvent(
    val userName: String? = null,
    val currentChatDeleted: Boolean = false,
)
