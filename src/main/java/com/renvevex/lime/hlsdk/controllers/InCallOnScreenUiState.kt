package com.renvevex.lime.hlsdk.controllers

/**
 * Holds the visibility state of on-screen UI elements during an active call
 * (call quality button, clear shared content button, telestration menu,
 * share my camera, back to live video, document sharing controls and
 * recording button state).
 */
data class InCallOnScreenUiState(
    val shouldShowCallQualityButton: Boolean = false,
    val shouldShowReturnButton: Boolean = false,
    val showTelestrationMenu: Boolean = false,
    val shouldShowRequestVideoButton: Boolean = false,
    val shouldShowBackToLiveVideoButton: Boolean = false,
    val docSharingControls: DocSharingControls = DocSharingControls(false, false, false, null, false),
    val recordingButtonUiState: RecordingButtonUiState = RecordingButtonUiState(false, false, false)
)
