package com.renvevex.lime.hlsdk.models.renderer.camera;

import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingFailureReason;
import com.google.ar.core.TrackingState;

import java.util.Collection;

/**
 *
 * Interface definition for objects which should be notified of a camera's changing
 * state and tracking.
 *
 * Follows an observer pattern
 *
 */
public interface ARCameraDelegate {
    /**
     * Fired when the camera status (as changed)
     * or when the tracking failure reason has changed
     *
     * @param camera  the camera
     * @param trackingState the updated camera tracking state
     * @param trackingFailureReason the updated camera tracking failure reason
     */
    public void onCameraStatusChanged(ARCamera camera, TrackingState trackingState, TrackingFailureReason trackingFailureReason);

    /**
     * Fired when the anchors have been updated
     *
     * @param camera the camera
     * @param anchors the anchors
     */
    public void onAnchorsUpdated(ARCamera camera, Collection<Anchor> anchors);
}
