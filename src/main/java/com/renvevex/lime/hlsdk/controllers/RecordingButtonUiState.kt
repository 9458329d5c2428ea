/*
 * Holds the recording button's visibility, on/off state and whether it is enabled.
 */
package com.renvevex.lime.hlsdk.controllers

data class RecordingButtonUiState(
    val shouldShow: Boolean,
    val isOn: Boolean,
    val isEnabled: Boolean
)
