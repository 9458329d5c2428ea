/*
 * While an incoming request rings, each way out except a successful accept goes through
 * endRinging, which stops the timer, clears the active entry and returns to NO_ACTIVE_SESSION. An
 * event then tells listeners how ringing ended. A remote cancel or accept is acted on only when
 * its session id matches the ringing session; any other id is ignored.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.AcceptVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DeclineVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestAcceptedEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestCanceledEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * An incoming request is ringing on this device until the user answers, the caller cancels,
 * another device of the user answers or the incoming call timer runs out.
 */
class VideoRequestReceived extends HLGaldrClientState {

    @Override
    public void acceptVideoRequest(AcceptVideoRequestEvent event) {
        HLVideoEntryInfo entryInfo = event.getGaldrVideoEntryInfo();
        stateManager.stopCallTimer();
        // The timer is stopped and the state moved to IN_CALL before the server answers, so the
        // timer can't cancel the call while the accept is in flight.
        hlGaldrClient.setClientState(States.IN_CALL.getState());
        hlGaldrClient.acceptSessionVideoRequest(entryInfo.getSessionToken(), firstRequestId(entryInfo)).addBlocks(
                (GssSessionAuth gssSessionAuth) -> {
                    EventBus.getDefault().post(new OnSessionVideoRequestAcceptedBallyhooEvent(entryInfo));
                    joinCall(entryInfo, gssSessionAuth, false, false);
                    return gssSessionAuth;
                },
                (Throwable t) -> {
                    Timber.e(t, "couldn't accept the video request");
                    // A failed accept leaves IN_CALL again through endRinging, and listeners get
                    // the accepted event with the error.
                    endRinging();
                    EventBus.getDefault().post(new OnSessionVideoRequestAcceptedBallyhooEvent(entryInfo, t));
                    return null;
                });
    }

    @Override
    public void declineVideoRequest(DeclineVideoRequestEvent event) {
        HLVideoEntryInfo entryInfo = event.getGaldrVideoEntryInfo();
        // The decline's result isn't waited for; ringing ends locally straight away.
        hlGaldrClient.declineSessionVideoRequest(entryInfo.getSessionToken(), firstRequestId(entryInfo),
                event.getReason(), null);
        endRinging();
        EventBus.getDefault().post(new OnSessionVideoRequestDeclinedBallyhooEvent(entryInfo, event.getReason(), null));
    }

    /**
     * The local end of ringing: the incoming call timer ran out or the app gave up the call.
     */
    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        endRinging();
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event, false));
    }

    @Override
    public void onSessionVideoRequestCanceled(SessionVideoRequestCanceledEvent event) {
        // The active entry is read before endRinging clears it, so the event still carries the
        // call that was ringing.
        HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        if (isActiveSession(event.getGaldrSessionId())) {
            endRinging();
            EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(active, false));
        }
    }

    /**
     * Accepted while ringing here: another device of the user answered.
     */
    @Override
    public void onSessionVideoRequestAccepted(SessionVideoRequestAcceptedEvent event) {
        HLVideoEntryInfo active = hlGaldrClient.getActiveGaldrCallEntryInfo();
        if (isActiveSession(event.getGaldrSessionId())) {
            endRinging();
            // Listeners get a canceled event, not an accepted one, because this device stops
            // ringing.
            EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(active));
        }
    }

    /**
     * The shared exit from ringing. Because it goes through setClientState, it also drops any
     * pending call intent.
     */
    private void endRinging() {
        stateManager.stopCallTimer();
        hlGaldrClient.setActiveGaldrCallEntryInfo(null);
        hlGaldrClient.setClientState(States.NO_ACTIVE_SESSION.getState());
    }
}
