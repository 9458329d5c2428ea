/*
 * Chat message source: flows of the message list and updated-message events, suspending init, load
 * and pending-message adding, plus setters for last read time and a resource's downloading flag.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.lime.hlsdk.misc.Event
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

import kotlinx.coroutines.flow.Flow

interface LoadMessageRepository {

    val messages: Flow<List<ChatMessageItem>>

    val updatedMessageEvent: Flow<Event<ChatMessageUi?>>

    suspend fun init()
    suspend fun load()
    suspend fun addPendingMessagesAndUpdateChatList(
        attachments: List<AttachItem>?,
        message: String?
    )
    fun setLastReadMessage(timestamp: Timestamp)
    fun showDownloadingForMessageWithResource(resourceId: String, show: Boolean)
}
