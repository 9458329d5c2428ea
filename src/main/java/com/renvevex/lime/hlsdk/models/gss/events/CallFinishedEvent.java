/*
 * Immutable event carrying the reason a call ended, exactly as handed to the constructor, with no
 * checks or defaults.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class CallFinishedEvent {

    private final CallEndReason callEndReason;

    public CallFinishedEvent(CallEndReason callEndReason) {
        this.callEndReason = callEndReason;
    }

    public CallEndReason getCallEndReason() {
        return callEndReason;
    }
}
