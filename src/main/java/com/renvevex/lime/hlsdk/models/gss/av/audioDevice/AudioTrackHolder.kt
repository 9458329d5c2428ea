/*
 * Owns one AudioTrack that plays mono 16-bit PCM on the voice-call stream in streaming mode: setup
 * creates it, play, write and stop drive it, and release drops it. While no track exists, isReady
 * is false, write returns AudioTrack.ERROR and the head position reads 0.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.opentok.android.BaseAudioDevice

class AudioTrackHolder : IAudioTrackHolder {
    private var audioTrack: AudioTrack? = null

    override fun release() {
        audioTrack?.release()
        audioTrack = null
    }

    @Throws(IllegalStateException::class)
    override fun setup(rendererSettings: BaseAudioDevice.AudioSettings) {
        val minBufferSize = AudioTrack.getMinBufferSize(
            rendererSettings.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // Minimums under MAX_BUFFER_SIZE (6000 bytes) are doubled: a minimum of 3840 gives 7680,
        // while 8000 stays 8000.
        val bufferSize = if (minBufferSize < MAX_BUFFER_SIZE) {
            minBufferSize * 2
        } else {
            minBufferSize
        }
        audioTrack = AudioTrack(
            AudioManager.STREAM_VOICE_CALL,
            rendererSettings.sampleRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize,
            AudioTrack.MODE_STREAM,
        )
        // Throws IllegalStateException naming the sample rate if the new track did not reach
        // STATE_INITIALIZED.
        check(audioTrack?.state == AudioTrack.STATE_INITIALIZED) {
            "Audio renderer not initialized ${rendererSettings.sampleRate}"
        }
    }

    override fun isReady() = audioTrack != null

    @Throws(IllegalStateException::class)
    override fun play() {
        // Without a track this does nothing, whereas stop throws.
        if (isReady()) {
            audioTrack?.play()
        }
    }

    override fun write(tempBufPlay: ByteArray, offsetInBytes: Int, bytesRead: Int): Int {
        return audioTrack?.write(tempBufPlay, offsetInBytes, bytesRead) ?: AudioTrack.ERROR
    }

    override fun getPlaybackHeadPosition(): Int {
        return audioTrack?.playbackHeadPosition ?: 0
    }

    @Throws(IllegalStateException::class)
    override fun stop() {
        // Only a playing track is stopped; flush then discards any written data not yet played.
        check(isReady()) { "stopRenderer(): stop() called on uninitialized AudioTrack" }
        if (audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack?.stop()
        }
        audioTrack?.flush()
    }

    companion object {
        private const val MAX_BUFFER_SIZE = 6 * 1000
    }
}
