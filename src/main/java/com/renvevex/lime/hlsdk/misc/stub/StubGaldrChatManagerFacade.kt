package com.renvevex.lime.hlsdk.misc.stub

import androidx.lifecycle.LiveData

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade

import kotlinx.coroutines.flow.StateFlow

class StubGaldrChatManagerFacade: GaldrChatManagerFacade {
    override fun setLastReadMessage(sessionId: String,
                                    sessionMessage: SessionMessage) {
        TODO("Not yet implemented")
    }

    override fun getUserIdWhoDeletedTheChat(): StateFlow<String?> =
        TODO("Not yet implemented")

    override fun getRecentSessionChatsLiveData(): LiveData<List<GaldrSession>> {
        TODO("Not yet implemented")
    }

    override fun getChatList(sessionId: String): StateFlow<List<SessionMessage>?> =
        TODO("Not yet implemented")

    /**
     * No Deferred is ever produced. The caller gets the exception synchronously from this call,
     * whatever sessionId and messageId hold.
     */
    override fun loadMessagesAround(sessionId: String,
                                    messageId: String): Deferred {
        TODO("Not yet implemented")
    }

    override fun loadOlderMessages(sessionId: String,
                                   messageId: String): Deferred {
        TODO("Not yet implemented")
    }

    override fun loadNewerMessages(sessionId: String,
                                   messageId: String): Deferred {
        TODO("Not yet implemented")
    }

    override fun clearUserWhoDeletedTheChat() {
        TODO("Not yet implemented")
    }
}
