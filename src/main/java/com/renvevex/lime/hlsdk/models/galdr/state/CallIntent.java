package com.renvevex.lime.hlsdk.models.galdr.state;

import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

/**
 * What the user decided while a server answer was still pending: the call being set up ends with
 * this reason once the answer arrives.
 */
public class CallIntent {
    private final CallEndReason reason;

    public CallIntent(CallEndReason reason) {
        this.reason = reason;
    }

    public CallEndReason getReason() {
        return reason;
    }
}
