/*
 * Gives the capturer and renderer the bus that audio data passes through.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import com.opentok.android.BaseAudioDevice

interface AudioBusProvider {
    fun provideAudioBus(): BaseAudioDevice.AudioBus?
}
