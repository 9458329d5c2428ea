package com.talsatra.common.utils;

/**
 * Enum that defines the current state of the application.
 */
public enum CurrentState {
    /**
     * Appending new values at the end keeps the ordinals of existing values unchanged.
     */
    DEFAULT, RECORD_VIDEO, CAPTURE_IMAGE, EDIT_IMAGE, USING_CAMERA, VIEW_IMAGE, VIEW_VIDEO, BACKGROUND, SCAN_QR, VIEW_DOCUMENT, RECORD_LIVE_VIDEO
}
