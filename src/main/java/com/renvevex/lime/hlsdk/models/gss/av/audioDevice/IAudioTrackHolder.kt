/*
 * Declares the playback operations an audio device needs: setup from renderer settings, play,
 * stop, release, readiness, byte writes and head position.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import com.opentok.android.BaseAudioDevice

interface IAudioTrackHolder {
    fun write(tempBufPlay: ByteArray, offsetInBytes: Int, bytesRead: Int): Int
    fun getPlaybackHeadPosition(): Int
    fun play()
    fun stop()
    fun release()
    fun isReady(): Boolean
    fun setup(rendererSettings: BaseAudioDevice.AudioSettings)
}
