/*
 * Reacts to events while a video request is outstanding. A cancel or a decline ends the wait by
 * setting the client state to NO_ACTIVE_SESSION and posting a Ballyhoo event on the default
 * EventBus. A ready call only posts CallReadyEvent.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.SessionVideoRequestDeclinedEvent;
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WaitingForVideoRequested extends WaitingForResponse {

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        super.cancelVideoRequest(event);

        // The server-side cancel is sent only when the event carries entry info; the state reset
        // and the canceled event that follow always happen.
        if (event.getGaldrVideoEntryInfo() != null) {
            String sessionToken = event.getGaldrVideoEntryInfo().getSessionToken();
            String requestId[] = event.getGaldrVideoEntryInfo().getGaldrRequestArray().getRequestIds();
            // Sends the entry's session token together with every request id in its request array.
            hlGaldrClient.cancelVideoSessionRequest(sessionToken, requestId);
        }

        // The state is reset before the canceled event is posted.
        hlGaldrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        EventBus.getDefault().post(new OnSessionVideoRequestCanceledBallyhooEvent(event));
    }

    @Override
    public void onSessionVideoRequestDeclined(SessionVideoRequestDeclinedEvent event) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": " + "onSessionVideoRequestDeclined");

        // The decline of the call being placed: the event carries its entry (the callee).
        if (hlGaldrClient.getActiveGaldrCallEntryInfo() != null) {
            OnSessionVideoRequestDeclinedBallyhooEvent ballyhooEvent = new OnSessionVideoRequestDeclinedBallyhooEvent(hlGaldrClient.getActiveGaldrCallEntryInfo(),
                    event.getReason(), event.getMessage());

            EventBus.getDefault().post(ballyhooEvent);
            // Here the order is the reverse of cancelVideoRequest: the declined event is posted
            // first, then the state is reset.
            hlGaldrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        }
    }

    /**
     * The call this client joined is ready while the other party is still being asked; it stays
     * in this state until they answer.
     */
    @Override
    public void onCallReady() {
        EventBus.getDefault().post(new CallReadyEvent());
    }
}
