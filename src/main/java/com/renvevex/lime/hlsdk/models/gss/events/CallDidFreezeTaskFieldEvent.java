package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

/**
 * <p>Fired when we have/have not received a request to freeze (and have frozen) the task field from a remote toolbox.</p>
 * <p>While frozen, the task field should not be displayed or interacted with (cannot add annotations, selection of the photo is disabled, etc.)</p>
 */
public class CallDidFreezeTaskFieldEvent {

    /**
     * The same event carries both directions. Frozen true means the field is now frozen, and false
     * means it was released.
     */
    private final HLGssVideoManager hlGssVideoManager;
    private final boolean frozen;

    /**
     * The manager is passed through as given, so listeners can reach the call's video state from
     * the event.
     */
    public CallDidFreezeTaskFieldEvent(HLGssVideoManager hlGssVideoManager, boolean frozen) {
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
