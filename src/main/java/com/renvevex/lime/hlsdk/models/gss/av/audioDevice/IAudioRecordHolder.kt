/*
 * Contract for holding a recording source: setup from a context and settings, start and stop
 * recording, reading raw bytes, release.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.Context
import com.opentok.android.BaseAudioDevice

interface IAudioRecordHolder {
    fun isReady(): Boolean
    fun read(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int): Int
    fun release()
    fun setup(context: Context, captureSettings: BaseAudioDevice.AudioSettings)
    fun startRecording()
    fun stopRecording()
}
