/*
 * In the idle state, handles an incoming request and each way of starting an outgoing call. An
 * incoming request stores the entry, switches to VIDEO_REQUEST_RECEIVED, starts the incoming timer
 * and posts an event. The contact, users, help space and rollover paths first enter
 * WAITING_FOR_SESSION_CREATED and then wait on a Deferred. On success, abortedWhileCreating
 * consumes any call intent recorded in the meantime and may end the call there; on failure the
 * state goes back to NO_ACTIVE_SESSION. Workbox calls and joins skip session creation.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Idle: every way of starting a call begins here, and an incoming request starts ringing.
 */
class NoActiveSession extends HLGaldrClientState {

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        Timber.d(">>>>>>> %s: onVideoRequestReceived", this);
        // The entry is stored and the state switched before the event is posted, so the client is
        // already ringing when listeners receive it.
        hlGaldrClient.setActiveGaldrCallEntryInfo(hlVideoEntryInfo);
        hlGaldrClient.setClientState(States.VIDEO_REQUEST_RECEIVED.getState());
        hlGaldrClient.startCallTimerIncoming(hlVideoEntryInfo.getSessionId());
        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(hlVideoEntryInfo));
    }

    @Override
    public void startVideoSession(StartVideoSessionEvent event) {
        BriefContact contact = event.getContact();
        // A contact token takes priority. Without one, the contact's id is parsed as an int, so a
        // null contact or a non-numeric id throws here, before the state changes.
        Deferred created = event.getContactToken() != null
                ? hlGaldrClient.createSession(event.getContactToken())
                : hlGaldrClient.createSessionWithContact(Integer.parseInt(contact.getId().toString()));
        createSessionAndRequestVideo(created, contact, event.isAutoEnableAudioPlusMode(), event.isStartCallInMiniView());
    }

    @Override
    public void startVideoSession(User[] users, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // A null array gives an empty id list instead of throwing. Each id goes through its string
        // form, so an id printing as "42" becomes 42. No contact is passed on, so the entry keeps
        // the contact fields entryForSession gives it.
        Integer[] contactIds = new Integer[users == null ? 0 : users.length];
        for (int i = 0; i < contactIds.length; i++) {
            contactIds[i] = Integer.valueOf(users[i].getId().toString());
        }
        createSessionAndRequestVideo(hlGaldrClient.createSessionWithContacts(contactIds), null,
                autoEnableAudioPlusMode, startInMiniView);
    }

    @Override
    public void startWorkboxCall(GaldrSession galdrSession, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // No session is created here, so this path never enters WAITING_FOR_SESSION_CREATED and no
        // call intent is checked.
        requestVideo(entryForSession(galdrSession), autoEnableAudioPlusMode, startInMiniView);
    }

    @Override
    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        hlGaldrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());
        hlGaldrClient.createSessionForHelpSpace(event.getUrl()).addBlocks(
                (Object result) -> {
                    // Any result other than a GaldrSession, null included, is treated as a failure
                    // and takes the same path as an error.
                    if (!(result instanceof GaldrSession)) {
                        onHelpSpaceFailed(new Exception("No help space session for " + event.getUrl()));
                    } else if (!abortedWhileCreating(entryForSession((GaldrSession) result))) {
                        // The help space call passes false for audio plus mode; only the mini-view
                        // choice comes from the event.
                        requestVideo(entryForSession((GaldrSession) result), false, event.isStartInMiniView());
                    }
                    return result;
                },
                (Throwable t) -> {
                    onHelpSpaceFailed(t);
                    return null;
                });
    }

    /**
     * Asks the server for an available expert of the group; the server places the request itself
     * and answers with the session, the request id and the call server to join.
     */
    @Override
    public void connectToCallRollover(int enterpriseId, int groupId, boolean startInMiniView) {
        hlGaldrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());
        hlGaldrClient.sessionGetHelp(enterpriseId, groupId).addBlocks(
                (GetHelpResponse407 response) -> {
                    // Unlike the other paths, the server has already placed the request, so the
                    // entry is rebuilt with that single request id marked OUTGOING.
                    HLVideoEntryInfo entryInfo = new HLVideoEntryInfoBuilder(entryForSession(response.getGaldrSession()))
                            .setGaldrRequestArray(new GaldrRequestArray(new String[]{response.getRequestId()},
                                    GaldrRequestArray.RequestDirection.OUTGOING))
                            .createHLVideoEntryInfo();
                    if (!abortedWhileCreating(entryInfo)) {
                        onOutgoingRequestSent(entryInfo, response.getGssSessionAuth(), false, startInMiniView);
                    } else {
                        // An abort here still leaves a live request on the server, so it is
                        // canceled by the session token and the id just stored. The state is
                        // already NO_ACTIVE_SESSION, set by abortedWhileCreating.
                        hlGaldrClient.cancelVideoSessionRequest(entryInfo.getSessionToken(),
                                entryInfo.getGaldrRequestArray().getRequestIds());
                    }
                    return response;
                },
                (Throwable t) -> {
                    // Failure is reported as a requested event that carries the error and no
                    // entry.
                    hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(null, t));
                    return null;
                });
    }

    /**
     * Joins a session whose call is already running: no request is needed, only the call
     * server's address.
     */
    @Override
    public void joinActiveSession(GaldrSession session) {
        // The entry is handed to onJoinActiveSession before the auth request, so this path never
        // passes through the waiting state or a call intent check.
        HLVideoEntryInfo entryInfo = entryForSession(session);
        hlGaldrClient.onJoinActiveSession(entryInfo);
        hlGaldrClient.getGssSessionAuth(session.getToken()).addBlocks(
                (GssSessionAuth gssSessionAuth) -> {
                    joinCall(entryInfo, gssSessionAuth, false, false);
                    return gssSessionAuth;
                },
                (Throwable t) -> {
                    Timber.e(t, "couldn't join the active session");
                    // Both the active entry and the state are reset, so a failed join leaves the
                    // client idle with no session.
                    hlGaldrClient.setActiveGaldrCallEntryInfo(null);
                    hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    return null;
                });
    }

    private void createSessionAndRequestVideo(Deferred created, BriefContact contact,
                                              boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // Entering the waiting state also clears any earlier call intent, because setClientState
        // drops it. Only an intent recorded after this point, while the session is being created,
        // can abort the call.
        hlGaldrClient.setClientState(States.WAITING_FOR_SESSION_CREATED.getState());
        created.addBlocks(
                (GaldrSession session) -> {
                    HLVideoEntryInfo entryInfo = entryForSession(session);
                    if (contact != null) {
                        // A given contact overrides the contact fields that entryForSession filled
                        // in; the session id and token stay those of the created session.
                        entryInfo = new HLVideoEntryInfoBuilder(entryInfo)
                                .setContactId(String.valueOf(contact.getId()))
                                .setContactDisplayName(contact.getName())
                                .setContactAvatarUrl(contact.getAvatarUrl())
                                .createHLVideoEntryInfo();
                    }
                    if (!abortedWhileCreating(entryInfo)) {
                        // The created event goes out only when nothing aborted, and before
                        // requestVideo, so listeners hear of the session before its request
                        // starts.
                        EventBus.getDefault().post(new OnSessionCreatedBallyhooEvent(entryInfo));
                        requestVideo(entryInfo, autoEnableAudioPlusMode, startInMiniView);
                    }
                    return session;
                },
                (Throwable t) -> {
                    // The session calls already told listeners through OnSessionCreatedBallyhooEvent.
                    hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    return null;
                });
    }

    /**
     * A call intent recorded while the session was being created ends the call before any request
     * is sent.
     */
    private boolean abortedWhileCreating(HLVideoEntryInfo entryInfo) {
        // takeCallIntent clears the intent as it reads it, so one intent aborts at most one
        // creation.
        CallIntent intent = stateManager.takeCallIntent();
        if (intent == null) {
            return false;
        }
        Timber.d(">>>>>>> call ended before its request: %s", intent.getReason());
        // The state is back to idle before listeners get the canceled event for the new entry.
        hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(entryInfo));
        return true;
    }

    private void onHelpSpaceFailed(Throwable t) {
        // Both a missing session and an error end here, and both are reported through the help
        // space event with their cause.
        hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
        EventBus.getDefault().post(new OnHelpSpaceSessionReceivedEvent(t));
    }
}
