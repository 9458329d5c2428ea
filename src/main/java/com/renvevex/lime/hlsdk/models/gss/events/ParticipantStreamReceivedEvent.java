package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>A new remote stream has been received. This is about the stream, not about the Participant.</p>
 */
public class ParticipantStreamReceivedEvent {}
