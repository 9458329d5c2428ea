/*
 * Chat screens use this interface to get a message flow per session and the recent chats list. It
 * also carries the deletion signal with its reset, the history loads and marking a chat read. The
 * notification handlers of the implementation are not part of it.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.List;

import kotlinx.coroutines.flow.StateFlow;

/**
 * The chats of galdr sessions as the chat screens see them.
 */
public interface GaldrChatManagerFacade {
    void setLastReadMessage(String sessionId, SessionMessage sessionMessage);

    /**
     * Empty while no deletion is pending.
     */
    StateFlow<String> getUserIdWhoDeletedTheChat();

    LiveData<List<GaldrSession>> getRecentSessionChatsLiveData();

    StateFlow<List<SessionMessage>> getChatList(String sessionId);

    /**
     * In GaldrChatManager a null or empty message id loads the latest history instead of the
     * messages around an anchor.
     */
    Deferred loadMessagesAround(String sessionId, String messageId);

    Deferred loadOlderMessages(String sessionId, String messageId);

    Deferred loadNewerMessages(String sessionId, String messageId);

    void clearUserWhoDeletedTheChat();
}
