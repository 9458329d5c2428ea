/*
 * Turns two sources of chat deletion into one ChatDeletedEvent state: a deleting user's id
 * reported by the chat data source, and this user's own delete request sent over the network. The
 * UI reads the result from chatDeletedEvent. init must be running in a coroutine to receive remote
 * deletions, while delete works on its own.
 */
package com.renvevex.lime.message

import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatDeleteRepository(
    private val sessionId: String,
    private val users: Array<User>,
    private val galdrChatDataSource: GaldrChatDataSource,
    private val galdrNetworkDataSource: GaldrNetworkDataSource,
) {
    private val _chatDeletedEvent = MutableStateFlow(ChatDeletedEvent())
    val chatDeletedEvent: StateFlow<ChatDeletedEvent> = _chatDeletedEvent.asStateFlow()

    suspend fun init() {
        // collect suspends until the source flow completes, so callers launch init in its own
        // coroutine; null or empty ids are ignored.
        galdrChatDataSource.userIdWhoDeletedTheChat.collect { userIdWhoDeletedTheChat ->
            if (!userIdWhoDeletedTheChat.isNullOrEmpty()) {
                // consume
                galdrChatDataSource.clearUserWhoDeletedTheChat()
                processChatDeletedEvent(userIdWhoDeletedTheChat)
            }
        }
    }

    /**
     * Emits an event only when the session is gone from the recent list; userName stays null if no
     * user in users has a matching id.
     */
    private fun processChatDeletedEvent(userIdWhoDeletedTheChat: String) {
        if (isTheDeletedChatActive()) {
            val userName =
                users.firstOrNull { it.id.toString() == userIdWhoDeletedTheChat }?.name
            _chatDeletedEvent.value =
                ChatDeletedEvent(userName = userName, currentChatDeleted = true)
        }
    }

    private fun isTheDeletedChatActive(): Boolean {
        val session = galdrChatDataSource.recentSessionChatsLiveData.value?.firstOrNull {
            it.id == sessionId
        }
        // True when the recent list is null or holds no session with this id.
        return session == null
    }

    /**
     * The event is set only after the network call returns; if deleteSessionChat throws, the state
     * is left unchanged.
     */
    suspend fun delete() {
        galdrNetworkDataSource.deleteSessionChat(sessionId)
        _chatDeletedEvent.value = ChatDeletedEvent(currentChatDeleted = true)
    }
}
