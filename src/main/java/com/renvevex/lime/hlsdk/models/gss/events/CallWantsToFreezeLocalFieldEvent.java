package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

/**
 * <p>Fired when we have/have not received a request to freeze (and have frozen) the local field from a remote toolbox.</p>
 * <p>While frozen, the local field should not be displayed or interacted with (cannot add annotations, selection of the photo is disabled, etc.)</p>
 */
public class CallWantsToFreezeLocalFieldEvent {

    /**
     * Frozen true and false both arrive through this event. Listeners must read isFrozen rather
     * than treat every event as a freeze.
     */
    private final HLGssVideoManager hlGssVideoManager;
    private final boolean frozen;

    /**
     * The manager is kept as given. No copy or null check is made.
     */
    public CallWantsToFreezeLocalFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
        this.hlGssVideoManager = hlGssVideoManager;
        this.frozen = frozen;
    }

    public HLGssVideoManager getHlGssVideoManager() {
        return hlGssVideoManager;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
