/*
 * Wraps the Galdr client's session calls and handles its session notifications for the current
 * user. Each request goes through a SafeGaldrCallable built from the shared HLGaldrClient and the
 * current user, and comes back as a Deferred; some requests attach callbacks that update the
 * recent-session map, pass data to the GaldrChatManager or post EventBus events. The client*
 * handlers below them get server notifications, check authentication or the disclaimer state
 * first, and then forward to the chat manager, the cached recent sessions or the client state. The
 * recent-session map and the active call entry live on the HLGaldrClient and its current user, so
 * requests and notifications both read and change them.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.events.VideoInviteResultEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.GaldrRequestArray;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfoBuilder;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Each request reads hlGaldrClient.getCurrentUser() when the method is called, but reads the auth
 * token inside the lambda, so the token is read only when the callable runs.
 */
@SuppressWarnings("unused")
public class SessionCalls {
    /**
     * The one client that every request and handler goes through; it is fixed for the lifetime of
     * this object.
     */
    private final HLGaldrClient hlGaldrClient;

    /**
     * Returns the manager built in the constructor, so it is never null once this object exists.
     */
    public GaldrChatManager getGaldrChatManager() {
        return chatManager;
    }

    /**
     * Built with a reference to this object, so the manager and these calls share one client.
     */
    private final GaldrChatManager chatManager;

    /**
     * The client is assigned before the chat manager is created, so it is already set when the
     * manager receives this.
     */
    SessionCalls(HLGaldrClient galdrJedi) {
        this.hlGaldrClient = galdrJedi;
        chatManager = new GaldrChatManager(this);
    }

    /**
     * Wraps the single token in a one-element array, so it gets the same logging and error
     * handling as the array overload.
     */
    public Deferred createSession(final String token) {
        return createSession(new String[]{token});
    }

    /**
     * tokens.length is read inside the lambda, so a null array fails when the callable runs, not
     * at this call.
     */
    public Deferred createSession(final String[] tokens) {
        Deferred deferred =
            new SafeGaldrCallable(hlGaldrClient, () -> {
                Timber.d("createSession with " + tokens.length + " contacts.");
                return hlGaldrClient.getGaldrClient().sessionCreate(hlGaldrClient.getCurrentUser().getAuthToken(), tokens);
            }, hlGaldrClient.getCurrentUser(), true).call();

        // On success the value passes through unchanged, because the new session is stored by
        // clientSessionCreated when the server notifies it. On failure an
        // OnSessionCreatedBallyhooEvent with a null session and the error is posted, and the error
        // is then rethrown so the caller's own errbacks still see it.
        deferred.addBlocks(
            val -> {
                Timber.d("successfully created session. Will be handled in clientSessionCreated");
                return val;
            },
            (Throwable t) -> {
                Timber.e(t, "Error creating session");
                EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(null, t));
                throw (Exception) t;
            }
        );

        return deferred;
    }

    /**
     * Same flow as createSession, but the session is created from one contact id; a failure posts
     * the same event with a null session and is rethrown.
     */
    public Deferred createSessionWithContact(final int contactId) {
        Deferred deferred =
            new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionCreateWithContact(hlGaldrClient.getCurrentUser().getAuthToken(), contactId), hlGaldrClient.getCurrentUser(), true).call();

        deferred.addBlocks(
            val -> {
                Timber.d("successfully created session. Will be handled in clientSessionCreated");
                return val;
            },
            (Throwable t) -> {
                Timber.e(t, "Error creating session");
                EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(null, t));
                throw (Exception) t;
            }
        );

        return deferred;
    }

    /**
     * Same flow again for an array of contact ids, which is passed to the client unchanged.
     */
    public Deferred createSessionWithContacts(Integer[] contactIds) {
        Deferred deferred =
            new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionCreateWithContacts(hlGaldrClient.getCurrentUser().getAuthToken(), contactIds), hlGaldrClient.getCurrentUser(), true).call();

        deferred.addBlocks(
            val -> {
                Timber.d("successfully created session. Will be handled in clientSessionCreated");
                return val;
            },
            (Throwable t) -> {
                Timber.e(t, "Error creating session");
                EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(null, t));
                throw (Exception) t;
            }
        );

        return deferred;
    }

    /**
     * Looks up the personal room for the given help-space URL; unlike most requests here, no
     * callbacks are added and the callable is built without the trailing true argument.
     */
    public Deferred createSessionForHelpSpace(final String helpSpaceUrl) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("createSessionForHelpSpace with URL %s", helpSpaceUrl);
            return hlGaldrClient.getGaldrClient().sessionGetPersonalRoomFor(hlGaldrClient.getCurrentUser().getAuthToken(), helpSpaceUrl);
        }, hlGaldrClient.getCurrentUser()).call();
    }

    /**
     * Passes the session id and user straight through, with no auth token.
     */
    public Deferred sessionAddUser(String sessionId, String user) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("sessionAddUser");
            return hlGaldrClient.getGaldrClient().sessionAddUser(sessionId, user);
        }, hlGaldrClient.getCurrentUser()).call();
    }

    /**
     * On success this replaces the user's whole recent-session map and returns true; any failure
     * is turned into false, so callers never see an error from this Deferred.
     */
    Deferred updateRecentSessions() {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("updateRecentSessions");
            return hlGaldrClient.getGaldrClient().sessionGetRecent(hlGaldrClient.getCurrentUser().getAuthToken());
        }, hlGaldrClient.getCurrentUser(), true).call();

        deferred.addBlocks(
            o -> {
                // Entries are keyed by session id, so a repeated id keeps the later one: ids "1",
                // "2", "1" give a map of two entries, with the third session under "1". An empty
                // array gives an empty map.
                GaldrSession[] sessions = (GaldrSession[]) o;
                HashMap<String, GaldrSession> sessionsMap = new HashMap<>();
                for (GaldrSession session : sessions) {
                    sessionsMap.put(session.getId(), session);
                }
                // The map is fully built before it is set, so the user never holds a partly filled
                // map; the invalidate call then makes the derived active-session view be worked
                // out again from the new map.
                hlGaldrClient.getCurrentUser().setRecentGaldrSessions(sessionsMap);
                hlGaldrClient.invalidateRecentActiveSessions();
                return true;
            }
            , e -> false
        );
        return deferred;
    }

    Deferred getRecentSessionChats() {
        // The fixed 100 is passed to the client unchanged.
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionGetRecentChats(hlGaldrClient.getCurrentUser().getAuthToken(), 100), hlGaldrClient.getCurrentUser(), true).call();
        // Chats pass through unchanged, but a failure becomes false, so the final result is either
        // a SessionChat[] or false and callers must check which.
        deferred.addBlocks(
            new Callback<SessionChat[]>() {
                @Override
                public Object cb(SessionChat[] chats) throws Exception {
                    return chats;
                }
            }
            , e -> false
        );
        return deferred;
    }

    Deferred getSessionResource(String sessionToken, String imageId) {
        // A thin wrapper with no callbacks; the session token and image id go to the client as
        // given.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionGetResource(sessionToken, imageId), hlGaldrClient.getCurrentUser(), true).call();
    }

    Deferred getUnreadSessionMessageCount() {
        // The same fixed 100 as getRecentSessionChats goes to the client here too.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionGetUnreadMessageCount(hlGaldrClient.getCurrentUser().getAuthToken(), 100), hlGaldrClient.getCurrentUser(), true).call();
    }

    Deferred replyToSessionMessage(String sessionToken, String messageId, String message) {
        // Replies to one message in the session given by its token; the result is not changed
        // here.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionReplyToMessage(sessionToken, messageId, message), hlGaldrClient.getCurrentUser(), true).call();
    }

    Deferred searchSessionMessages(String params, int page, int atPerPage) {
        // The search string and paging values go to the client unchanged, together with the
        // current user's token.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionSearchMessages(hlGaldrClient.getCurrentUser().getAuthToken(), params, page, atPerPage), hlGaldrClient.getCurrentUser(), true).call();
    }

    Deferred setSessionMessageFlag(String sessionId, String messageId, boolean flagged) {
        // Sets the flag on one message; local chat state is updated later by
        // clientSessionMessageFlagUpdated, not here.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionSetMessageFlag(sessionId, messageId, flagged), hlGaldrClient.getCurrentUser(), true).call();
    }

    Deferred sessionBatchSetMessageFlag(String sessionId, String startMessageId, String endMessageId, boolean flagged) {
        // Flags the messages from start id to end id in one call; the matching batch notification
        // is handled by clientSessionBatchMessageFlagUpdated.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionBatchSetMessageFlag(sessionId, startMessageId, endMessageId, flagged), hlGaldrClient.getCurrentUser(), true).call();
    }

    public Deferred uploadSessionResource(String sessionId, String filename, InputStream inputStream) {
        // The stream is handed to the client as it is; nothing in this method closes it.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionUploadResource(sessionId, filename, inputStream), hlGaldrClient.getCurrentUser(), true).call();
    }

    public Deferred deleteSessionChat(String chatId) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionDeleteChat(hlGaldrClient.getCurrentUser().getAuthToken(), chatId), hlGaldrClient.getCurrentUser(), true).call();
        // The server tells the chat's other users; the deleter's own list drops it here.
        deferred.addCallback(result -> {
            // The callback runs only on success, so a failed delete leaves the local chat list as
            // it was; the original result is passed on.
            chatManager.onSessionChatDeleted(chatId, "");
            return result;
        });
        return deferred;
    }

    public Deferred getSessionMessage(String sessionToken, String messageId) {
        // Fetches one message by its session token and id, with no extra handling.
        return new SafeGaldrCallable(hlGaldrClient, () -> hlGaldrClient.getGaldrClient().sessionGetMessage(sessionToken, messageId), hlGaldrClient.getCurrentUser(), true).call();
    }

    public Deferred getSessionMessageHistoryByDirection(String messageId, String startingId, String direction) {
        return new SafeGaldrCallable(
            hlGaldrClient, () -> {
            // The inner Deferred is returned from the lambda, so the conversion below applies to
            // the value the caller gets.
            Deferred deferred = hlGaldrClient.getGaldrClient().sessionGetMessageHistoryByDirection(messageId, startingId, direction);
            deferred.addCallback((messages) -> {
                ArrayList<SessionMessage> result = new ArrayList<>();
                // An empty array gives a new empty list, and otherwise the messages are copied in
                // order into a new ArrayList: three messages give a list of three. Either way the
                // caller gets a list it can change.
                return ((SessionMessage[]) messages).length > 0 ? new ArrayList<>(Arrays.asList((SessionMessage[]) messages)) : result;
            });

            return deferred;
        }, hlGaldrClient.getCurrentUser(), true).call();
    }

    private boolean foundLastMessageId(String messageId, List<SessionMessage> sessionMessages) {
        for (SessionMessage m : sessionMessages) {
            // Matches by substring, so the id "12" counts as found in a message whose id is "123";
            // it stops at the first hit, and an empty list gives false.
            if (m.getId().contains(messageId)) {
                return true;
            }
        }
        return false;
    }

    public Deferred getSessionMessageRecentHistory(String sessionId, String messageId) {
        return new SafeGaldrCallable(
            hlGaldrClient, () -> {
            // Only the session id is sent; the messageId argument is not used by this request.
            final Deferred deferred = hlGaldrClient.getGaldrClient().sessionGetMessageRecentHistory(sessionId);

            deferred.addCallback((messages) -> {
                // Copies the returned array into a new ArrayList in the same order, so callers get
                // a list they can change instead of the array.
                ArrayList<SessionMessage> newMessages = new ArrayList<>(Arrays.asList((SessionMessage[]) messages));

                return newMessages;
            });
            return deferred;
        }, hlGaldrClient.getCurrentUser(), true).call();
    }

    public Deferred sendSessionMessage(String sessionToken, String message) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Deferred deferred = hlGaldrClient.getGaldrClient().sessionSendMessage(sessionToken, message);
            deferred.addCallback((new Callback<SessionMessage>() {
                @Override
                public SessionMessage cb(SessionMessage sessionMessage) throws Exception {
                    // On success the sent message is passed to the chat manager before the result
                    // reaches the caller's callbacks, so the local chat already holds it when they
                    // run.
                    chatManager.onNewMessageAddedToChat(sessionMessage);
                    return sessionMessage;
                }
            }));
            return deferred;
        }, hlGaldrClient.getCurrentUser(), true).call();
    }

    public Deferred getSessionById(String sessionId) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("getSessionById");
            return hlGaldrClient.getGaldrClient().sessionGetById(hlGaldrClient.getCurrentUser().getAuthToken(), sessionId);
        }, hlGaldrClient.getCurrentUser()).call();

        // Refresh recent sessions if the fetched session is not among them
        deferred.addCallback(new Callback<GaldrSession>() {
            @Override
            public GaldrSession cb(GaldrSession galdrSession) throws Exception {
                // The refresh is started but not waited for: the fetched session is returned at
                // once. For example, if the recent map holds "1" and "2" and session "3" is
                // fetched, updateRecentSessions runs in the background and "3" is returned.
                if (!hlGaldrClient.getRecentGaldrSessions().containsKey(galdrSession.getId())) {
                    updateRecentSessions();
                }

                return galdrSession;
            }
        });

        return deferred;
    }

    public Deferred sendSessionVideoRequest(String sessionId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("sendSessionVideoRequest");
            // Only the session id is sent; the request's own id comes back in the result from the
            // client.
            return hlGaldrClient.getGaldrClient().sessionSendVideoRequest(sessionId);
        }, hlGaldrClient.getCurrentUser()).call();
    }

    public Deferred sessionVideoInviteWitchContact(String sessionId, String token, int contactId, String requestId) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("sessionVideoInviteWithContact");
            // The requestId is not sent to the server; it is only used in the posted events so
            // listeners can match the result to their request.
            return hlGaldrClient.getGaldrClient().sessionVideoInviteWithContact(hlGaldrClient.getCurrentUser().getAuthToken(), sessionId, token, contactId);
        }, hlGaldrClient.getCurrentUser()).call();

        // Success posts an event with just the request id, and failure posts one with the error.
        // The failure is turned into false, so the returned Deferred does not stay in the error
        // state.
        deferred.addBlocks(
            obj -> {
                EventBus.getDefault().post(new VideoInviteResultEvent(requestId));
                return true;
            },
            (Throwable t) -> {
                EventBus.getDefault().post(new VideoInviteResultEvent(t, requestId));
                return false;
            }
        );
        return deferred;
    }

    public Deferred acceptSessionVideoRequest(String sessionId, String requestId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("jedi_acceptSessionVideoRequest");
            // Accepts the incoming request given by its id; any change to call state comes through
            // the notification handlers.
            return hlGaldrClient.getGaldrClient().sessionAcceptVideoRequest(sessionId, requestId);
        }, hlGaldrClient.getCurrentUser()).call();
    }

    public Deferred declineSessionVideoRequest(String sessionId, String requestId, NoAnswerReason declineReason, String declineMessage) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("declineSessionVideoRequest");
            // declineReason is read inside the lambda, so a null reason fails when the callable
            // runs; only its code and the message are sent.
            return hlGaldrClient.getGaldrClient().sessionDeclineVideoRequest(sessionId, requestId, declineReason.getCode(), declineMessage);
        }, hlGaldrClient.getCurrentUser()).call();
    }

    public Deferred leaveSession(String sessionId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("leaveSession");
            Deferred deferred = hlGaldrClient.getGaldrClient().sessionLeave(sessionId);
            // If this is the active call's session, reset activeGaldrCallEntryInfo
            if (hlGaldrClient.getActiveGaldrCallEntryInfo() != null && TextUtils.equals(hlGaldrClient.getActiveGaldrCallEntryInfo().getSessionToken(), sessionId)) {
                // This runs as soon as the leave request is issued, not when it succeeds, so the
                // active call entry is cleared even if the leave later fails.
                hlGaldrClient.setActiveGaldrCallEntryInfo(null);
            }
            return deferred;
        }, hlGaldrClient.getCurrentUser()).call();
    }

    public Deferred cancelVideoSessionRequest(String sessionId, String[] requestId) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("cancelVideoSessionRequest");
            // The chain starts from a Deferred that resolves to true. Each request id adds one
            // callback that ignores the previous result and sends one cancel, in array order:
            // ["r1","r2"] cancels r1, then r2. An empty array resolves to true without sending any
            // cancel.
            Deferred partialDeferred = hlGaldrClient.runBlock(() -> true);
            for (final String rid : requestId) {
                partialDeferred.addCallback(new Callback<Object>() {
                    @Override
                    public Object cb(Object prevResult) throws Exception {
                        return hlGaldrClient.getGaldrClient().sessionCancelVideoRequest(sessionId, rid);
                    }
                });
            }
            return partialDeferred;
        }, hlGaldrClient.getCurrentUser()).call();
    }

    public Deferred getGssSessionAuth(String sessionToken) {
        return new SafeGaldrCallable(hlGaldrClient, () -> {
            Timber.d("getGssSessionAuth");
            // Fetches auth for the session given by its token; the result is returned unchanged.
            return hlGaldrClient.getGaldrClient().sessionGetGssSessionAuth(sessionToken);
        }, hlGaldrClient.getCurrentUser()).call();
    }

    public Deferred sendThirdPartyInvite(String sessionId, String recipientName, String recipientEmail, String recipientPhoneNumber, String message) {
        Deferred deferred = new SafeGaldrCallable(
            hlGaldrClient,
            () -> hlGaldrClient.getGaldrClient().sessionSendThirdPartyInvite(hlGaldrClient.getCurrentUser().getAuthToken(), sessionId, recipientName, recipientEmail, recipientPhoneNumber, message),
            hlGaldrClient.getCurrentUser(),
            true)
            .call();

        // Success posts the server's invite result and turns the value into true.
        deferred.addBlocks(
            (OneTimeUseLinkInviteResult result) -> {
                EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(result));
                return true;
            },
            new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    // On failure a result marked unsuccessful is built, with -1 in both numeric
                    // fields and the recipient's email and phone, so listeners still learn which
                    // recipient failed. The error code is used only if it is above zero: code 42
                    // is kept, while 0 or -1 is replaced by the generic exception code. Returning
                    // null turns the failure into a null result.
                    EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(

                        new OneTimeUseLinkInviteResult(false, -1, -1, recipientEmail, recipientPhoneNumber),
                        (int) Optional.of(BallyhooExceptionDB.getErrorCode(throwable))
                            .filter(i -> i > 0)
                            .orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode()))
                    );
                    return null;
                }
            }
        );
        return deferred;
    }

    public Deferred sessionGetHelp(int page, int perPage) {
        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () ->
            hlGaldrClient.getGaldrClient().sessionGetHelp(hlGaldrClient.getCurrentUser().getAuthToken(), page, perPage),
            hlGaldrClient.getCurrentUser()
        ).call();

        // The response passes through unchanged; a failure is logged and rethrown, so it still
        // reaches the caller.
        deferred.addBlocks(
            new Callback<GetHelpResponse407>() {
                @Override
                public GetHelpResponse407 cb(GetHelpResponse407 response) throws Exception {
                    Timber.d("andr-1405 got requestInfo");
                    return response;
                }
            },
            new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    Timber.e(throwable, "andr-1405 error getting help");
                    throw (Exception) throwable;
                }
            }
        );

        return deferred;
    }

    public Deferred sessionSendGroupInvite(
        String inviteText,
        int invitationType,
        int invitationSource) {

        Deferred deferred = new SafeGaldrCallable(hlGaldrClient, () ->
            hlGaldrClient.getGaldrClient().sessionSendGroupInvite(hlGaldrClient.getCurrentUser().getAuthToken(), inviteText, invitationType, invitationSource),
            hlGaldrClient.getCurrentUser()).call();

        // The map passes through unchanged, and a failure is logged and then rethrown to the
        // caller.
        deferred.addBlocks(
            new Callback<Map<String, Object>>() {
                @Override
                public Map<String, Object> cb(Map<String, Object> response) throws Exception {
                    return response;
                }
            },
            new Errback() {
                @Override
                public Object eb(Throwable throwable) throws Exception {
                    Timber.e(throwable, "fwd - error sending session_send_group_invite");
                    throw (Exception) throwable;
                }
            }
        );

        return deferred;
    }

    // Galdr Notifications
    public boolean clientSessionChatDeleted(Serializable userId, String sessionId, Serializable chatId) {
        // Uses equals on the raw id objects, while the other handlers compare their strings, so
        // the two values match only if they have the same type and value. The method returns true
        // whether or not the chat was removed.
        if (hlGaldrClient.getCurrentUser().getId().equals(userId)) {
            chatManager.onSessionChatDeleted(sessionId, chatId.toString());
        }
        return true;
    }

    public boolean clientSessionCreated(Serializable userId, GaldrSession session) {
        Timber.d(">>>>>>> clientSessionCreated: %s", session.getId());
        // Before the disclaimer is passed, the notification is refused with false and the map is
        // left alone; otherwise the session is added, or replaces an entry with the same id, and
        // the active view is invalidated.
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;
        hlGaldrClient.getCurrentUser().getRecentGaldrSessions().put(session.getId(), session);
        hlGaldrClient.invalidateRecentActiveSessions();
        return true;
    }

    public boolean clientSessionRemoved(Serializable userId, String sessionId) {
        Timber.d("clientSessionRemoved");
        // Both paths return false and leave the recent-session map unchanged.
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;
        return false;
    }

    public boolean clientSessionMessageFlagUpdated(String sessionId, Serializable userId, String messageId, Serializable flagged) {
        Timber.d("clientSessionMessageFlagUpdated");
        // The ids are compared as strings, so a number id and a string id with the same digits
        // match. flagged must be a Boolean or the cast throws; true is returned even when the
        // update is for another user.
        if (userId.toString().equals(hlGaldrClient.getCurrentUser().getId().toString())) {
            chatManager.onSessionMessageFlagUpdated(sessionId, messageId, (Boolean) flagged);
        }
        return true;
    }

    public boolean clientSessionMessageReceived(Serializable userId, SessionMessage message) {
        // Returns false only before the disclaimer is passed; after that it returns true even when
        // the message is for another user and is dropped.
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;

        // Only messages addressed to the current user are passed to the chat manager
        if (hlGaldrClient.getCurrentUser().getId().toString().equals(userId.toString())) {
            chatManager.onNewMessageAddedToChat(message);
        }

        return true;
    }

    public boolean clientSessionUpdated(Serializable userId, GaldrSession session) {
        if (!hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) return false;
        // Only the cached instance is changed, and only its users, video-active flag and update
        // time; its other fields keep their cached values. A session not in the map is not added,
        // but the active view is invalidated anyway.
        GaldrSession recentSession = hlGaldrClient.getCurrentUser().getRecentGaldrSessions().get(session.getId());
        if (recentSession != null) {
            recentSession.setUsers(session.getUsers());
            recentSession.setVideoActive(session.isVideoActive());
            recentSession.setUpdatedAt(session.getUpdatedAt());
        }
        hlGaldrClient.invalidateRecentActiveSessions();
        return true;
    }

    public void forcedClientSessionVideoRequested(Serializable userId, String sessionId, String requesterId,
                                                  String requesterName, String requesterAvatarUrl, String sessionToken, String requestId) {
        Timber.d("forcedClientSessionVideoRequested");
        // Unlike most handlers, this one checks only authentication, not the disclaimer state.
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return;

        Timber.d("my id: " + hlGaldrClient.getCurrentUser().getId() + " userId: " + userId + " requesterId: " + requesterId);

        // The ids are compared as strings: with current id 7 and requester "7", the current user's
        // own name and avatar replace the given ones. For another requester, an empty name becomes
        // the localized anonymous label, and the avatar is passed on as given, even if empty.
        if (!TextUtils.equals(requesterId, String.valueOf(hlGaldrClient.getCurrentUser().getId()))) {
            if (TextUtils.isEmpty(requesterName)) {
                requesterName = hlGaldrClient.getContext().getString(R.string.anonymous_user);
            }

            if (TextUtils.isEmpty(requesterAvatarUrl)) {
                // No default avatar is applied
            }
        } else {
            requesterName = hlGaldrClient.getCurrentUser().getName();
            requesterAvatarUrl = hlGaldrClient.getCurrentUser().getAvatar().getUrl();
        }

        receivedVideoRequest(userId, sessionId, requestId, requesterId, requesterName, requesterAvatarUrl, sessionToken);
    }

    public boolean clientSessionVideoRequested(Serializable userId, String sessionId, String token, String requestId, BriefContact requester) {
        Timber.d("andr-2090 clientSessionVideoRequested");
        // Returns false before any state changes when the user is not authenticated.
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) {
            Timber.d("clientSessionVideoRequested not today");
            return false;
        }

        Timber.d("my id: " + hlGaldrClient.getCurrentUser().getId() + " userId: " + userId);

        String requesterName;
        String avatarUrl;
        String requesterId = "";

        // A null requester throws before any field is set, which gives the anonymous label, a null
        // avatar and an empty requester id. If a later getter throws, a name already read is
        // replaced by the anonymous label.
        try {
            requesterName = requester.getName();
            avatarUrl = requester.getAvatarUrl();
            requesterId = String.valueOf(requester.getId());
        } catch (NumberFormatException | NullPointerException e) {
            // Fall back to an anonymous requester without avatar
            requesterName = hlGaldrClient.getContext().getString(R.string.anonymous_user);
            avatarUrl = null;
        }

        receivedVideoRequest(userId, sessionId, requestId, requesterId, requesterName, avatarUrl, token);
        return true;
    }

    private void receivedVideoRequest(Serializable userId, String sessionId, String requestId, String requesterId, String requesterName, String requesterAvatarUrl, String sessionToken) {
        Timber.d("andr-2090 receivedVideoRequest");
        // Every incoming request becomes one entry whose request array holds just this id, marked
        // INCOMING; the client state decides what to show for it.
        HLVideoEntryInfo videoEntryInfo = new HLVideoEntryInfoBuilder(sessionId, sessionToken)
            .setContactDisplayName(requesterName)
            .setContactAvatarUrl(requesterAvatarUrl)
            .setContactId(requesterId)
            .setGaldrRequestArray(new GaldrRequestArray(
                new String[]{requestId},
                GaldrRequestArray.RequestDirection.INCOMING)).createHLVideoEntryInfo();

        hlGaldrClient.getClientState().onVideoRequestReceived(videoEntryInfo);
    }

    public boolean clientSessionVideoRequestAccepted(Serializable userId, String sessionId, String sessionTokenId) {
        Timber.d("clientSessionVideoRequestAccepted");
        // After the authentication check, the accept notification is forwarded to the client state
        // as an event.
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return false;

        hlGaldrClient.getClientState().onSessionVideoRequestAccepted(new SessionVideoRequestAcceptedEvent(userId, sessionId, sessionTokenId));
        return true;
    }

    public boolean clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String declinerId, String requestId, int declineReason, String message) {
        Timber.d("clientSessionVideoRequestDeclined");
        // When not authenticated, a declined event with an empty name still goes to the client
        // state, skipping the disclaimer check and EventBus, and false is returned.
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) {
            SessionVideoRequestDeclinedEvent event = new SessionVideoRequestDeclinedEvent(userId, sessionId, declinerId, "", requestId, declineReason, message);
            hlGaldrClient.getClientState().onSessionVideoRequestDeclined(event);
            return false;
        }

        try {
            // A negative id gets the name "User" at once. A valid id starts an async contact
            // lookup, and true is returned before it ends; the lookup then uses the contact's
            // name, or "User" if it fails. A non-number id such as "abc", or null, is only logged,
            // and no event is sent.
            int declinerIntId = Integer.parseInt(declinerId);

            if (declinerIntId < 0) {
                // Anonymous user
                clientSessionVideoRequestDeclined(userId, sessionId, declinerId, "User", requestId, declineReason, message);
                return true;
            }

            hlGaldrClient.getContact(declinerIntId)
                .addBlocks(
                new Callback<BriefContact>() {
                    @Override
                    public Object cb(BriefContact contact) throws Exception {
                        clientSessionVideoRequestDeclined(userId, sessionId, declinerId, contact.getName(), requestId, declineReason, message);
                        return true;
                    }
                },
                new Errback() {
                    @Override
                    public Object eb(Throwable throwable) throws Exception {
                        clientSessionVideoRequestDeclined(userId, sessionId, declinerId, "User", requestId, declineReason, message);
                        return false;
                    }
                }
            );
        } catch (NumberFormatException e) {
            Timber.e(e, "declinerId is not an integer.");
        }
        return true;
    }

    protected void clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String declinerId, String declinerName, String requestId, int declineReason, String message) {
        // The same event object goes to the client state and then to EventBus, but only after the
        // disclaimer is passed; otherwise the decline is dropped without notice.
        if (hlGaldrClient.getAuthenticationManager().isPassedDisclaimerCheck()) {
            SessionVideoRequestDeclinedEvent event = new SessionVideoRequestDeclinedEvent(userId, sessionId, declinerId, declinerName, requestId, declineReason, message);
            hlGaldrClient.getClientState().onSessionVideoRequestDeclined(event);
            // The in-call service tells a caller whose call is minimised (its outgoing screen is gone).
            EventBus.getDefault().post(event);
        }
    }

    public boolean clientSessionVideoRequestCanceled(Serializable userId, String sessionId, String cancelerId, String requestId) {
        Timber.d("andr-2078 clientSessionVideoRequestCanceled canceler Id: %s, myId: %s", cancelerId, hlGaldrClient.getCurrentUser().getId());
        // The log line reads the current user before the authentication check; only the forward to
        // the client state depends on that check.
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return false;

        hlGaldrClient.getClientState().onSessionVideoRequestCanceled(new SessionVideoRequestCanceledEvent(userId, sessionId, cancelerId, requestId));
        return true;
    }

    public boolean clientSessionBatchMessageFlagUpdated(Serializable userId, String sessionId, int messageCount) {
        if (!hlGaldrClient.getAuthenticationManager().isAuthenticated()) return false;

        // userId is passed as a string; the count from the server goes on unchanged, and the chat
        // manager applies it.
        chatManager.onClientSessionBatchMessageFlagUpdated(userId.toString(), sessionId, messageCount);
        return true;
    }
}
