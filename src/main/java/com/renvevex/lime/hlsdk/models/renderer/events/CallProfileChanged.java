/*
 * Carries a CallProfile as an event payload; the constructor stores it and the getter returns that
 * same reference.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

import com.torvator.camera.CallProfile;

public class CallProfileChanged {
    private CallProfile callProfile;

    public CallProfileChanged(CallProfile newCallProfile) {
        this.callProfile = newCallProfile;
    }

    public CallProfile getCallProfile() { return this.callProfile; }
}
