package com.renvevex.lime.hlsdk.events;

/**
 * Marker event: listeners react to the type alone, so it has no fields.
 */
public class TelestrationClearedEvent {

    // We don't need any payload at the moment

    public TelestrationClearedEvent() {
    }

}
