/*
 * Contract for an audio capture component: its settings and capturing flag, init, start, stop and
 * destroy calls, and an estimated capture delay.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import com.opentok.android.BaseAudioDevice

interface IAudioCapturer {
    fun setAudioBusProvider(audioBusProvider: AudioBusProvider)
    fun getCaptureSettings(): BaseAudioDevice.AudioSettings
    fun isCapturing(): Boolean
    fun initCapturer()
    fun startCapturer()
    fun stopCapturer()
    fun getEstimatedCaptureDelay(): Int
    fun destroyCapturer()
}
