package com.renvevex.lime.hlsdk.events;

/**
 * Marker event: listeners react to the type alone, so it has no fields.
 */
public class TelestrationCreatedEvent {

    // We don't need any payload at the moment

    public TelestrationCreatedEvent() {
    }

}
