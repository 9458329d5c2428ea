/*
 * Adapts the chat manager facade to the data-source contract, passing calls and state straight
 * through. The three loaders turn the facade's done and fail callbacks into suspend functions that
 * resume once with true or false, so callers await a Boolean instead of chaining callbacks.
 */
package com.renvevex.lime.hlsdk.message.galdr

import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

class GaldrChatDataSourceImpl @Inject constructor(
    private val galdrChatManagerFacade: GaldrChatManagerFacade
) : GaldrChatDataSource {

    /**
     * Read once at construction, so this exposes the same StateFlow instance the facade returned
     * then for this object's whole lifetime.
     */
    override val userIdWhoDeletedTheChat: StateFlow<String?> =
        galdrChatManagerFacade.userIdWhoDeletedTheChat

    override val recentSessionChatsLiveData: LiveData<List<GaldrSession>> =
        galdrChatManagerFacade.recentSessionChatsLiveData

    override fun getChatList(sessionId: String): Flow<List<SessionMessage>?> {
        return galdrChatManagerFacade.getChatList(sessionId)
    }

    // Resumes with true when the facade's promise is done and with false when it fails.
    override suspend fun loadMessagesAround(sessionId: String, messageId: String): Boolean =
        suspendCoroutine { cont ->
            galdrChatManagerFacade.loadMessagesAround(sessionId, messageId)
                .done { cont.resume(true) }
                .fail { cont.resume(false) }
        }

    /**
     * Uses the same bridging as loadMessagesAround; a promise that neither succeeds nor fails
     * leaves the caller suspended, since suspendCoroutine has no timeout of its own.
     */
    override suspend fun loadOlderMessages(sessionId: String, messageId: String): Boolean =
        suspendCoroutine { cont ->
            galdrChatManagerFacade.loadOlderMessages(sessionId, messageId)
                .done { cont.resume(true) }
                .fail { cont.resume(false) }
        }

    /**
     * Works like loadOlderMessages, with messageId handed to the facade unchanged as the anchor
     * message.
     */
    override suspend fun loadNewerMessages(sessionId: String, messageId: String): Boolean =
        suspendCoroutine { cont ->
            galdrChatManagerFacade.loadNewerMessages(sessionId, messageId)
                .done { cont.resume(true) }
                .fail { cont.resume(false) }
        }

    override fun setLastReadMessage(sessionId: String, message: SessionMessage) {
        galdrChatManagerFacade.setLastReadMessage(sessionId, message)
    }

    override fun clearUserWhoDeletedTheChat() {
        galdrChatManagerFacade.clearUserWhoDeletedTheChat()
    }
}
