package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Participant status has been updated, typically an unmute / mute event.</p>
 */
public class ParticipantUpdatedEvent {}
