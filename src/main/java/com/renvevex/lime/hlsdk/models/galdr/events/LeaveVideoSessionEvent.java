/*
 * Session event for leaving a video session, pairing the session's video entry info with the
 * CallEndReason passed at construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.CallEndReason;

public class LeaveVideoSessionEvent extends HLSessionEvent {
    private final CallEndReason reason;

    public LeaveVideoSessionEvent(HLVideoEntryInfo session, CallEndReason reason) {
        super(session);
        this.reason = reason;
    }

    public CallEndReason getReason() {
        return reason;
    }
}
