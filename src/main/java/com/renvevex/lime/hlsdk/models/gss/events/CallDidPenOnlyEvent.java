/*
 * Immutable event pairing the video manager with the mode flag. The flag is stored under the name
 * paused and read back through isPaused, exactly as passed in.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

/**
 * <p>Fired when "Pen Only" mode has been toggled.</p>
 */
public class CallDidPenOnlyEvent {
    private final HLGssVideoManager hlGssVideoManager;
    private final boolean paused;

    public CallDidPenOnlyEvent(HLGssVideoManager hlGssVideoManager, boolean paused) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.paused = paused;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return hlGssVideoManager;
    }

    public boolean isPaused() {
        return paused;
    }
}
