package com.renvevex.lime.hlsdk.controllers

/**
 * Holds the visibility state of on-screen UI elements during an active call
 * (call quality button, clear shared content button, telestration menu,
 * share my camera, back to live video, document sharing controls and
 * recording button state).
 */
data class InCallOnScreenUiState(
    val isOnScreenCallQualityButtonShown: Boolean = false,
    val isClearSharedContentButtonShown: Boolean = false,
    val isTelestrationMenuShown: Boolean = false,
    val isShareMyCameraShown: Boolean = false,
    val isBackToLiveVideoShown: Boolean = false,
    val docSharingControls: DocSharingControls = DocSharingControls(false, false, false, null, false),
    val recButtonState: RecordingButtonUiState = RecordingButtonUiState(false, false, false)
)
