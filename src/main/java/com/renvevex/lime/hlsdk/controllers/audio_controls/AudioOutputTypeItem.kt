/*
 * Holds one audio output for display: its type, label string resource, selection flag, and
 * optional icon and name.
 */
package com.renvevex.lime.hlsdk.controllers.audio_controls

import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.OutputType

data class AudioOutputTypeItem(
    val audioType: OutputType,
    val nameResourceId: Int,
    val selected: Boolean = false,
    val iconResourceId: Int? = null,
    val name: String? = null
)
