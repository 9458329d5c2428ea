/*
 * Default behaviour for every call state. On call ready the client moves to IN_CALL, and leaving
 * resets the entry and state. An incoming request is declined as busy, this client's accepted
 * request switches to IN_CALL, and most other events are only logged. The static helpers build
 * call entries and drive an outgoing call: requestVideo sets WAITING_FOR_VIDEO_REQUESTED and sends
 * the request. On success it stores the request ids, starts the outgoing timer and enters the call
 * through HLClient, and on failure it clears the entry and returns to NO_ACTIVE_SESSION.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.lime.hlsdk.client.HLCall;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.HLGaldrClient;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.ConnectToHelpSpaceEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * One state of the galdr call state machine. The client always holds one of the States
 * singletons; each server notification and each user action is handed to it, and a state ignores
 * what does not apply to it. States are shared singletons, so all of them reach the client and
 * its state manager through the static fields below, set when the manager is built.
 */
public abstract class HLGaldrClientState {

    /**
     * Each constant holds its state's single instance, so code such as requestVideo compares
     * states by identity against getState().
     */
    public enum States {
        NO_ACTIVE_SESSION(new NoActiveSession()),
        WAITING_FOR_SESSION_CREATED(new WaitingForSessionCreated()),
        WAITING_FOR_VIDEO_REQUESTED(new WaitingForVideoRequested()),
        VIDEO_REQUEST_RECEIVED(new VideoRequestReceived()),
        IN_CALL(new InCall());

        private final HLGaldrClientState state;

        States(HLGaldrClientState state) {
            this.state = state;
        }

        public HLGaldrClientState getState() {
            return state;
        }
    }

    /**
     * Every method here uses these without a null check, so they must be set before any handler or
     * helper runs.
     */
    protected static HLGaldrClient hlGaldrClient;
    protected static HLGaldrClientStateManager stateManager;

    public void onCallReady() {
        Timber.d(">>>>>>> %s: onCallReady", this);
        // The state is set before CallReadyEvent is posted, whichever state received the call.
        hlGaldrClient.setClientState(States.IN_CALL.getState());
        EventBus.getDefault().post(new CallReadyEvent());
    }

    /**
     * Leaves the galdr session of the call (which also drops it as the active entry) and returns
     * to no active session.
     */
    public void leaveVideoSession(LeaveVideoSessionEvent event) {
        Timber.d(">>>>>>> %s: leaveVideoSession %s", this, event.getReason());
        // The timer is stopped first, whatever the reason for leaving.
        stateManager.stopCallTimer();
        HLVideoEntryInfo entryInfo = event.getGaldrVideoEntryInfo();
        // The server session is left only when the event names an entry and one is still active;
        // either way the active entry is cleared and the state reset.
        if (entryInfo != null && hlGaldrClient.getActiveGaldrCallEntryInfo() != null) {
            hlGaldrClient.leaveSession(entryInfo.getSessionToken());
        }
        hlGaldrClient.setActiveGaldrCallEntryInfo(null);
        hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
    }

    /**
     * A request from another user while this client is busy with a call is declined as busy. The
     * server also echoes this user's own requests; those are dropped.
     */
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        Timber.d(">>>>>>> %s: onVideoRequestReceived", this);
        // A null entry or the echo of this user's own request ends here with no answer.
        if (hlVideoEntryInfo == null || isFromCurrentUser(hlVideoEntryInfo)) {
            return;
        }
        // Only the first request id is answered; with no ids, null is sent.
        hlGaldrClient.declineSessionVideoRequest(hlVideoEntryInfo.getSessionToken(),
                firstRequestId(hlVideoEntryInfo), NoAnswerReason.CALL_BUSY, null);
    }

    /**
     * The other party accepted this client's request: the call goes on in the session already
     * joined.
     */
    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent event) {
        Timber.d(">>>>>>> %s: onSessionVideoRequestAccepted", this);
        // Read before the check, so the posted event carries the active entry with its request
        // ids.
        HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        // An acceptance for any other session, or one arriving with no active entry, is ignored.
        if (!isActiveSession(event.getGaldrSessionId())) {
            return;
        }
        // Stops the outgoing ring timer that onOutgoingRequestSent started.
        stateManager.stopCallTimer();
        hlGaldrClient.setClientState(States.IN_CALL.getState());
        EventBus.getDefault().post(new OnSessionVideoRequestAcceptedBallyhooEvent(active));
    }

    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        // Only logged here; state and entry stay unchanged.
        Timber.d(">>>>>>> %s: onSessionVideoRequestDeclined ignored", this);
    }

    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        Timber.d(">>>>>>> %s: onSessionVideoRequestCanceled ignored", this);
    }

    public void startVideoSession(User[] users, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // Starting a call is refused by default in any state that does not override it.
        Timber.d(">>>>>>> %s: startVideoSession ignored, a call is already going on", this);
    }

    public void startVideoSession(StartVideoSessionEvent event) {
        Timber.d(">>>>>>> %s: startVideoSession ignored, a call is already going on", this);
    }

    public void connectToHelpSpace(ConnectToHelpSpaceEvent event) {
        Timber.d(">>>>>>> %s: connectToHelpSpace ignored, a call is already going on", this);
    }

    public void connectToCallRollover(int enterpriseId, int groupId, boolean startInMiniView) {
        Timber.d(">>>>>>> %s: connectToCallRollover ignored, a call is already going on", this);
    }

    public void startWorkboxCall(GaldrSession galdrSession, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        Timber.d(">>>>>>> %s: startWorkboxCall ignored, a call is already going on", this);
    }

    public void joinActiveSession(GaldrSession session) {
        Timber.d(">>>>>>> %s: joinActiveSession ignored, a call is already going on", this);
    }

    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        // Answering a request is ignored unless a state overrides it.
        Timber.d(">>>>>>> %s: acceptVideoRequest ignored", this);
    }

    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        Timber.d(">>>>>>> %s: declineVideoRequest ignored", this);
    }

    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        Timber.d(">>>>>>> %s: cancelVideoRequest ignored", this);
    }

    @Override
    public String toString() {
        // Log lines name the concrete state class, for example InCall.
        return getClass().getSimpleName();
    }

    // Helpers shared by the states

    protected static boolean isActiveSession(String galdrSessionId) {
        HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        // TextUtils.equals treats two nulls as equal, so a null id matches an active entry whose
        // session id is null.
        return active != null && TextUtils.equals(active.getSessionId(), galdrSessionId);
    }

    protected static boolean isFromCurrentUser(HLVideoEntryInfo entryInfo) {
        // The user id is compared as text: an id of 42 becomes "42" and matches a contact id of
        // "42".
        return TextUtils.equals(entryInfo.getContactId(), String.valueOf(hlGaldrClient.getCurrentUser().getId()));
    }

    protected static String firstRequestId(HLVideoEntryInfo entryInfo) {
        GaldrRequestArray requests = entryInfo.getGaldrRequestArray();
        // Null when the entry has no request array or the array is empty; otherwise the id at
        // index 0.
        return requests == null || requests.getRequestIds().length == 0 ? null : requests.getRequestIds()[0];
    }

    /**
     * Entry for a session this client calls into; the other party is the session's next user
     * besides the current one.
     */
    protected static HLVideoEntryInfo entryForSession(GaldrSession session) {
        HLVideoEntryInfoBuilder builder = new HLVideoEntryInfoBuilder(session.getId(), session.getToken());
        User other = session.getNextOtherUser(hlGaldrClient.getCurrentUser().getId());
        // With no other user, the entry has no contact id, name or avatar.
        if (other != null) {
            builder.setContactId(String.valueOf(other.getId()))
                    .setContactDisplayName(other.getName())
                    .setContactAvatarUrl(other.getAvatarUrl());
        }
        return builder.createHLVideoEntryInfo();
    }

    /**
     * Sends the video request of an outgoing call. Once the server hands out the request ids and
     * the call server's address, the call is entered and rings until the other party answers or
     * the outgoing call timer runs out.
     */
    protected static void requestVideo(HLVideoEntryInfo entryInfo, boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // State and entry are set before sending, so a leave during the wait finds the entry and
        // notifications can match its session.
        hlGaldrClient.setClientState(States.WAITING_FOR_VIDEO_REQUESTED.getState());
        hlGaldrClient.setActiveGaldrCallEntryInfo(entryInfo);
        Deferred deferred = hlGaldrClient.sendSessionVideoRequest(entryInfo.getSessionToken());
        deferred.addBlocks(
                (RequestInfo requestInfo) -> {
                    // An answer that arrives after the user left, or after another state took
                    // over, is passed on without entering the call.
                    if (!isActiveSession(entryInfo.getSessionId())
                            || hlGaldrClient.getClientState() != States.WAITING_FOR_VIDEO_REQUESTED.getState()) {
                        return requestInfo;
                    }
                    // The builder copies entryInfo and adds the OUTGOING request ids, so
                    // firstRequestId can later read them from the active entry.
                    HLVideoEntryInfo requested = new HLVideoEntryInfoBuilder(entryInfo)
                            .setGaldrRequestArray(new GaldrRequestArray(requestInfo.getRequestIds(),
                                    GaldrRequestArray.RequestDirection.OUTGOING))
                            .createHLVideoEntryInfo();
                    onOutgoingRequestSent(requested, requestInfo.getGssSessionAuth(), autoEnableAudioPlusMode, startInMiniView);
                    return requestInfo;
                },
                (Throwable t) -> {
                    Timber.e(t, "video request failed");
                    // On failure the entry and state are reset, and the same requested event is
                    // posted, this time carrying the error.
                    hlGaldrClient.setActiveGaldrCallEntryInfo(null);
                    hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
                    EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(entryInfo, t));
                    return null;
                });
    }

    protected static void onOutgoingRequestSent(HLVideoEntryInfo entryInfo, GssSessionAuth gssSessionAuth,
                                                boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // Set again, now with the request ids, replacing the entry stored by requestVideo.
        hlGaldrClient.setActiveGaldrCallEntryInfo(entryInfo);
        hlGaldrClient.setClientState(States.WAITING_FOR_VIDEO_REQUESTED.getState());
        EventBus.getDefault().post(new OnSessionVideoRequestedBallyhooEvent(entryInfo));
        // The timer is keyed by session id; leaveVideoSession and an acceptance stop it.
        hlGaldrClient.startCallTimerOutgoing(entryInfo.getSessionId());
        joinCall(entryInfo, gssSessionAuth, autoEnableAudioPlusMode, startInMiniView);
    }

    /**
     * Enters the call on the call server named by the session auth.
     */
    protected static void joinCall(HLVideoEntryInfo entryInfo, GssSessionAuth gssSessionAuth,
                                   boolean autoEnableAudioPlusMode, boolean startInMiniView) {
        // The call identity comes from the current user; a user without an avatar gets an empty
        // avatar url.
        UserInterface user = hlGaldrClient.getCurrentUser();
        // Camera and microphone are always turned on; only audio-plus mode and mini view follow
        // the caller's arguments.
        HLCall call = new HLCall.Builder()
                .sessionId(entryInfo.getSessionId())
                .sessionToken(gssSessionAuth.getGssToken())
                .gssUrl(gssSessionAuth.getGssServer())
                .userToken(user.getAuthToken())
                .localUserDisplayName(user.getName())
                .localUserAvatarUrl(user.getAvatar() != null ? user.getAvatar().getUrl() : "")
                .torvatorAPIKey(HLClient.INSTANCE.getTorvaTorApiKey())
                .autoEnableCamera(true)
                .autoEnableMicrophone(true)
                .autoEnableAudioPlusMode(autoEnableAudioPlusMode)
                .startInMiniView(startInMiniView)
                .build();
        // The call is started through the HLClient singleton, using the galdr client's context.
        HLClient.INSTANCE.startCall(call, hlGaldrClient.getContext());
    }
}
