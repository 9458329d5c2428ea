/*
 * Fields shared by every chat list item, read by the chat view holders.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable

sealed interface ChatMessageItem {
    val id: String
    val serverId:String?
    val timestamp: Timestamp
    val participant: AbstractNamedAvatarIdentifiable?
}
