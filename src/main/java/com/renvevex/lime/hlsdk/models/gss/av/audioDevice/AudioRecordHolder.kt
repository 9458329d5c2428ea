/*
 * Owns one AudioRecord and, where the device offers them, a noise suppressor and an echo canceler
 * on its session. setup builds them from the capture settings and release tears them down. The
 * capturer calls release before each setup, so an earlier recorder is never left behind. isReady
 * only reports whether a recorder exists. read, startRecording and stopRecording act on that
 * recorder for the capturer.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import androidx.core.app.ActivityCompat
import com.opentok.android.BaseAudioDevice
import java.util.Locale
import timber.log.Timber

internal class AudioRecordHolder :
    IAudioRecordHolder {
    private var audioRecord: AudioRecord? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null

    override fun release() {
        // The effects are released before the recorder whose audio session they are attached to.
        noiseSuppressor?.release()
        noiseSuppressor = null
        echoCanceler?.release()
        echoCanceler = null
        audioRecord?.release()
        audioRecord = null
    }

    override fun setup(context: Context, captureSettings: BaseAudioDevice.AudioSettings) {
        // Without the permission, setup returns and creates nothing. After the usual prior release
        // this leaves isReady false, so the capturer treats the device as not ready.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.d("RECORD_AUDIO permissions are not granted")
            return
        }

        val minBufferSize = AudioRecord.getMinBufferSize(
            captureSettings.sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        // The recorder gets twice the platform minimum for this rate and format. A negative error
        // code from getMinBufferSize stays negative and is rejected by the constructor.
        val bufferSize = minBufferSize * 2

        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, captureSettings.sampleRate, //CHANNEL is supposed to be Mono -> 1
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
            )

            // Each effect is created only when the device reports it available, so either field
            // may remain null.
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioRecord!!.audioSessionId)
            }
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord!!.audioSessionId)
            }
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
            // The constructor's or an effect's IllegalArgumentException is logged and then
            // rethrown to the caller.
            throw e
        }

        // A constructed recorder can still fail to initialize. In that case every part is released
        // and setup throws. The message reports the minimum buffer size, not the doubled one.
        if (audioRecord == null || audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            val errorMessage = String.format(
                Locale.getDefault(),
                "Audio capture could not be initialized.\n"
                        + "Requested parameters\n"
                        + "  Sampling Rate: %d\n  Number of channels: %d\n"
                        + "  Buffer size: %d\n", captureSettings.sampleRate,
                captureSettings.numChannels, minBufferSize
            )

            Timber.e(errorMessage)
            release()
            throw IllegalStateException(errorMessage)
        }
    }

    override fun isReady(): Boolean {
        return audioRecord != null
    }

    override fun read(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int): Int {
        // With no recorder this returns 0, which the capturer treats as no samples this round.
        return audioRecord?.read(audioData, offsetInBytes, sizeInBytes) ?: 0
    }

    override fun startRecording() {
        if (!isReady()) {
            throw IllegalStateException("startCapturer(): startRecording() called on an uninitialized AudioRecord")
        }

        audioRecord?.startRecording()
    }

    override fun stopRecording() {
        if (!isReady()) {
            throw IllegalStateException("stopCapturer(): stop() called on an uninitialized AudioRecord")
        } else if (audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord?.stop()
        }
    }
}
