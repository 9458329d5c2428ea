/*
 * Declares the chat data contract: a per-session message flow, suspend loaders around, before and
 * after a given message that report success as a Boolean, last-read marking, and shared state for
 * recent sessions and the user who deleted a chat.
 */
package com.renvevex.lime.hlsdk.message.galdr

import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface GaldrChatDataSource {
    fun getChatList(sessionId: String): Flow<List<SessionMessage>?>
    suspend fun loadMessagesAround(sessionId: String, messageId: String): Boolean
    suspend fun loadOlderMessages(sessionId: String, messageId: String): Boolean
    suspend fun loadNewerMessages(sessionId: String, messageId: String): Boolean
    fun setLastReadMessage(sessionId: String, message: SessionMessage)
    val recentSessionChatsLiveData: LiveData<List<GaldrSession>>
    val userIdWhoDeletedTheChat: StateFlow<String?>
    fun clearUserWhoDeletedTheChat()
}
