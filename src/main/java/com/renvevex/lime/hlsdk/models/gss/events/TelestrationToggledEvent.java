package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>A user has toggled Telestration, either in or out.</p>
 */
public class TelestrationToggledEvent {
}
