/*
 * Enumerates eight camera commands, from opening to zoom changes.
 */
package com.renvevex.lime.hlsdk.models.renderer.camera;

public enum CameraMessage {
    OPEN_CAMERA,
    RELEASE_CAMERA,
    FREEZE,
    START_PREVIEW,
    STOP_PREVIEW,
    RETRY_PREVIEW,
    TAKE_PICTURE,
    SET_ZOOM_RATIO
}
