package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Emitted when the Doc Sharing state has changed, to synchronize off of the change.</p>
 */
public class DocSharingChangedEvent {
}
