/*
 * Session event for a cancelled video request, adding a flag that tells whether the cancellation
 * came from a timeout.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.events.HLSessionEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;

public class CancelVideoRequestEvent extends HLSessionEvent {
    private final boolean isTimeout;

    /**
     * The one-argument form delegates with isTimeout set to false.
     */
    public CancelVideoRequestEvent(HLVideoEntryInfo currentSession) {
        this(currentSession, false);
    }

    public CancelVideoRequestEvent(HLVideoEntryInfo currentSession, boolean isTimeout) {
        super(currentSession);
        this.isTimeout = isTimeout;
    }

    public boolean isTimeout() {
        return isTimeout;
    }
}
