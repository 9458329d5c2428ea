/*
 * Holds one state flow of messages per session id and a live list of recent session chats, both
 * fed by history loads through SessionCalls and by the package-private server notification
 * handlers. A chat's flow is created the first time any caller asks for that session. Loaded or
 * notified messages are merged into that flow by message id and sorted by timestamp. Recent-list
 * edits are posted to the main looper and applied to a copy of the list, and the whole list is
 * fetched again when a session is unknown or read flags change. A chat deletion drops the chat's
 * flow and publishes the deleter's id through a separate flow.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import timber.log.Timber;

/**
 * Keeps the messages of each galdr session chat and the list of recent chats up to date from the
 * server's notifications and from history loads.
 */
public class GaldrChatManager implements GaldrChatManagerFacade {
    /**
     * Direction words for the server's history call; DIRECTION_AROUND is used only when an anchor
     * message id is given.
     */
    static final String DIRECTION_OLDER = "before";
    static final String DIRECTION_NEWER = "after";
    static final String DIRECTION_AROUND = "around";

    private final SessionCalls sessionCalls;
    /**
     * Chat flows by session id; every access to the map itself goes through a synchronized block
     * on it.
     */
    private final Map<String, MutableStateFlow<List<SessionMessage>>> chats = new HashMap<>();
    /**
     * Starts as an empty list, and later values are always non-null lists, so recentSession and
     * updateRecentChats never read null.
     */
    private final MutableLiveData<List<GaldrSession>> recentSessionChats = new MutableLiveData<>(new ArrayList<>());
    /**
     * The empty string means no deletion is pending; it is the initial value and the value
     * clearUserWhoDeletedTheChat restores.
     */
    private final MutableStateFlow<String> userIdWhoDeletedTheChat = StateFlowKt.MutableStateFlow("");

    GaldrChatManager(SessionCalls sessionCalls) {
        this.sessionCalls = sessionCalls;
    }

    @Override
    public StateFlow<List<SessionMessage>> getChatList(String sessionId) {
        // An unknown session gets a new empty flow, so a screen can collect before any load; the
        // same flow is returned until the chat is deleted.
        return chat(sessionId);
    }

    @Override
    public LiveData<List<GaldrSession>> getRecentSessionChatsLiveData() {
        return recentSessionChats;
    }

    @Override
    public StateFlow<String> getUserIdWhoDeletedTheChat() {
        return userIdWhoDeletedTheChat;
    }

    @Override
    public void clearUserWhoDeletedTheChat() {
        // A StateFlow does not emit a value equal to its current one, so resetting lets a later
        // deletion by the same user be seen again.
        userIdWhoDeletedTheChat.setValue("");
    }

    /**
     * Fetches the recent chats; each session carries its latest and last read message and its
     * unread count.
     */
    public void refreshRecentChats() {
        // The callback hands the result on unchanged for later callbacks; a result that is not a
        // SessionChat array leaves the list as it was.
        sessionCalls.getRecentSessionChats().addCallback(result -> {
            if (result instanceof SessionChat[]) {
                List<GaldrSession> sessions = new ArrayList<>();
                for (SessionChat chat : (SessionChat[]) result) {
                    GaldrSession session = chat.getSession();
                    // The server sends these per chat beside the session, so they are copied onto
                    // the session object the list shows.
                    session.setMostRecentReadMessage(chat.getMostRecentReadMessage());
                    session.setLatestMessage(chat.getLatestMessage());
                    session.setUnreadMessageCount(chat.getUnreadCount());
                    sessions.add(session);
                }
                // The order comes from GaldrSession's own natural ordering.
                Collections.sort(sessions);
                // postValue may be called from any thread, unlike setValue.
                recentSessionChats.postValue(sessions);
            }
            return result;
        });
    }

    @Override
    public Deferred loadMessagesAround(String sessionId, String messageId) {
        if (messageId == null || messageId.isEmpty()) {
            // Without an anchor, the recent history is fetched instead; the null or empty id is
            // still passed through.
            return addLoaded(sessionId, sessionCalls.getSessionMessageRecentHistory(sessionId, messageId));
        }
        return loadHistory(sessionId, messageId, DIRECTION_AROUND);
    }

    @Override
    public Deferred loadOlderMessages(String sessionId, String messageId) {
        return loadHistory(sessionId, messageId, DIRECTION_OLDER);
    }

    @Override
    public Deferred loadNewerMessages(String sessionId, String messageId) {
        return loadHistory(sessionId, messageId, DIRECTION_NEWER);
    }

    /**
     * Marks the chat read on the server up to the given message, and locally at once.
     */
    @Override
    public void setLastReadMessage(String sessionId, SessionMessage sessionMessage) {
        List<SessionMessage> messages = chat(sessionId).getValue();
        // The server batch runs from the first stored message to the read one; with nothing stored
        // yet, both ends are the read message.
        String firstId = messages.isEmpty() ? sessionMessage.getId() : messages.get(0).getId();
        sessionCalls.sessionBatchSetMessageFlag(sessionId, firstId, sessionMessage.getId(), true);
        for (SessionMessage message : messages) {
            // Every message no newer than the read one is flagged, including equal times: reading
            // a message at 100 flags those at 90 and 100 but not 101.
            if (message.getTimestamp() <= sessionMessage.getTimestamp()) {
                message.setReadFlag(true);
            }
        }
        GaldrSession session = recentSession(sessionId);
        if (session != null) {
            session.setMostRecentReadMessage(sessionMessage);
            session.setUnreadMessageCount(0);
            // An empty change still publishes a fresh copy of the list, so observers see the
            // session's new count and read message.
            updateRecentChats(sessions -> { });
        }
    }

    void onNewMessageAddedToChat(SessionMessage message) {
        // The message is merged first, so the chat shows it even when the recent list must be
        // fetched again.
        addMessages(message.getSessionId(), Collections.singletonList(message));
        GaldrSession session = recentSession(message.getSessionId());
        if (session == null) {
            // A chat not listed yet: the server's list has it now.
            refreshRecentChats();
            return;
        }
        session.setLatestMessage(message);
        // A message that arrives already flagged read does not raise the unread count.
        if (!message.getReadFlag()) {
            session.setUnreadMessageCount(session.getUnreadMessageCount() + 1);
        }
        // Sorted again because the session's latest message changed, and the list order may depend
        // on it.
        updateRecentChats(Collections::sort);
    }

    /**
     * The chat was deleted for this user: it leaves the recent list, then the deleter is published
     * (empty when this user deleted it), so a chat screen hearing of it finds its chat gone.
     */
    void onSessionChatDeleted(String sessionId, String userIdWhoDeleted) {
        synchronized (chats) {
            // A later getChatList for this id starts a new empty flow, and collectors of the old
            // flow keep its last value.
            chats.remove(sessionId);
        }
        updateRecentChats(sessions -> sessions.removeIf(session -> sessionId.equals(session.getId())));
        new Handler(Looper.getMainLooper()).post(() -> userIdWhoDeletedTheChat.setValue(userIdWhoDeleted));
    }

    void onSessionMessageFlagUpdated(String sessionId, String messageId, Boolean flagged) {
        // Only messages already loaded are flagged; an id not in the chat changes nothing here,
        // but the recent list is still fetched again for its counts.
        for (SessionMessage message : chat(sessionId).getValue()) {
            if (message.getId().equals(messageId)) {
                message.setReadFlag(flagged);
            }
        }
        refreshRecentChats();
    }

    void onClientSessionBatchMessageFlagUpdated(String userId, String sessionId, int messageCount) {
        // The count is only logged; the new unread counts come from fetching the recent list
        // again.
        Timber.d("%d messages of %s flagged by %s", messageCount, sessionId, userId);
        refreshRecentChats();
    }

    private Deferred loadHistory(String sessionId, String messageId, String direction) {
        return addLoaded(sessionId, sessionCalls.getSessionMessageHistoryByDirection(sessionId, messageId, direction));
    }

    /**
     * A result that is not a List leaves the chat unchanged; the same Deferred is returned so the
     * caller can attach its own callbacks.
     */
    private Deferred addLoaded(String sessionId, Deferred loaded) {
        loaded.addCallback(result -> {
            if (result instanceof List) {
                //noinspection unchecked
                addMessages(sessionId, (List<SessionMessage>) result);
            }
            return result;
        });
        return loaded;
    }

    private MutableStateFlow<List<SessionMessage>> chat(String sessionId) {
        synchronized (chats) {
            MutableStateFlow<List<SessionMessage>> chat = chats.get(sessionId);
            if (chat == null) {
                chat = StateFlowKt.MutableStateFlow(new ArrayList<>());
                chats.put(sessionId, chat);
            }
            return chat;
        }
    }

    /**
     * Merges by message id (a message seen again replaces the stored one) and keeps the chat in
     * time order.
     */
    private void addMessages(String sessionId, List<SessionMessage> added) {
        MutableStateFlow<List<SessionMessage>> chat = chat(sessionId);
        // Locking on the flow itself keeps two merges into one chat from dropping each other's
        // messages, while different chats merge independently.
        synchronized (chat) {
            // The insertion order keeps an id's first position but takes the newest object: stored
            // [a1, b1] merged with [b2, c] gives a1, b2, c before sorting.
            Map<String, SessionMessage> byId = new LinkedHashMap<>();
            for (SessionMessage message : chat.getValue()) {
                byId.put(message.getId(), message);
            }
            for (SessionMessage message : added) {
                byId.put(message.getId(), message);
            }
            List<SessionMessage> merged = new ArrayList<>(byId.values());
            // List.sort is stable, so messages with equal timestamps keep their merge order.
            merged.sort(Comparator.comparingDouble(SessionMessage::getTimestamp));
            // A new list instance is set each time, so the flow emits it.
            chat.setValue(merged);
        }
    }

    private void updateRecentChats(Consumer<List<GaldrSession>> change) {
        // The change runs later on the main thread against a copy of the value current at that
        // point, so changes queued by several calls apply in order and none is lost.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<GaldrSession> sessions = new ArrayList<>(recentSessionChats.getValue());
            change.accept(sessions);
            recentSessionChats.setValue(sessions);
        });
    }

    private GaldrSession recentSession(String sessionId) {
        // Linear search by id; the session returned is the listed object itself, so its setters
        // change the entry in the list.
        for (GaldrSession session : recentSessionChats.getValue()) {
            if (sessionId.equals(session.getId())) {
                return session;
            }
        }
        return null;
    }
}
