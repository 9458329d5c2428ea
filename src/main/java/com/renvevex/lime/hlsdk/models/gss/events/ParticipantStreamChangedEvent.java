package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>The parent of events that carry some kind of streaming change: {@link ParticipantAddedEvent} /
 * {@link ParticipantDeletedEvent}</p>
 */
public class ParticipantStreamChangedEvent {
}
