/*
 * Session event for a declined video request, carrying the NoAnswerReason given at construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class DeclineVideoRequestEvent extends HLSessionEvent {

    public DeclineVideoRequestEvent(HLVideoEntryInfo currentSession, NoAnswerReason reason) {
        super(currentSession);
        this.mReason = reason;
    }

    public NoAnswerReason getReason() {
        return mReason;
    }

    /**
     * Set only in the constructor; the reason passed, possibly null, is returned unchanged by
     * getReason.
     */
    private NoAnswerReason mReason;
}
