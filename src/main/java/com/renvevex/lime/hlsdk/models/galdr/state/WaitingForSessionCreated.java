/*
 * Reacts to events while waiting for a session to be created; it only records a call intent with
 * an end reason on the Galdr client and does not change the client state itself.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.models.galdr.events.CancelVideoRequestEvent;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

import timber.log.Timber;

public class WaitingForSessionCreated extends WaitingForResponse {

    @Override
    public void cancelVideoRequest(CancelVideoRequestEvent event) {
        super.cancelVideoRequest(event);

        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": " + "cancelVideoRequest");

        // The intent is recorded after the inherited cancel handling has run.
        CallIntent intent = new CallIntent(CallEndReason.DIALER_ABORTED);
        hlGaldrClient.setCallIntent(intent);
    }

    @Override
    public void onVideoRequestReceived(HLVideoEntryInfo hlVideoEntryInfo) {
        Timber.d(">>>>>>> " + getClass().getSimpleName() + ": " + "onVideoRequestReceived");

        // A null entry gives an empty contact id, which then goes through the same comparison
        // against the client id.
        String contactId = hlVideoEntryInfo != null ? hlVideoEntryInfo.getContactId() : "";

        // If the request was sent from a different user, treat it as if the current user declined it
        if (!contactId.equals(String.valueOf(HLClient.INSTANCE.getHlGaldrClient().getId()))) {
            hlGaldrClient.setCallIntent(new CallIntent(CallEndReason.RECEIVER_DECLINED));

        }
    }
}
