/*
 * Contract for an audio rendering component: render settings and rendering flag, init, start, stop
 * and destroy calls, and an estimated render delay.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import com.opentok.android.BaseAudioDevice

interface IAudioRenderer {
    fun setAudioBusProvider(audioBusProvider: AudioBusProvider)
    fun getRenderSettings(): BaseAudioDevice.AudioSettings
    fun isRendering(): Boolean
    fun initRenderer()
    fun startRenderer()
    fun stopRenderer()
    fun getEstimatedRenderDelay(): Int
    fun destroyRenderer()
}
