/*
 * Immutable event with two flags, whether it concerns the local camera and whether that camera is
 * on, set once at construction.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

public class CameraOnOffEvent {
    private final boolean local;
    private final boolean on;

    /**
     * The no-argument form means a local camera that is off.
     */
    public CameraOnOffEvent() {
        this(true, false);
    }

    public CameraOnOffEvent(boolean isLocal, boolean isOn) {
        this.local = isLocal;
        this.on = isOn;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isOn() {
        return on;
    }
}
