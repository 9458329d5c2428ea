package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Emitted when the photo transformation matrix has changed.</p>
 */
public class PhotoTransformationMatrixChangedEvent {
}
