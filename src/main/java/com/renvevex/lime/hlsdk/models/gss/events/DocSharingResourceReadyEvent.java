package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Emitted when the shared document resource is ready to view. Differs from {@link DocSharingChangedEvent},
 * which is just about the state.</p>
 */
public class DocSharingResourceReadyEvent {
}
