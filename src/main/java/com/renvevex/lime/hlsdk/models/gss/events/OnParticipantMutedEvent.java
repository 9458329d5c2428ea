package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>A user has changed their send audio mute status. This will notify of either muted or unmuted.</p>
 */
public class OnParticipantMutedEvent {
}
