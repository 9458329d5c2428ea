/*
 * Pulls 16-bit mono PCM from the audio bus on a worker thread and writes it to an audio track,
 * while tracking how much audio is still queued to estimate playout delay. The init block sizes
 * the buffers and sample rate from device properties. initRenderer prepares the track and starts a
 * worker that waits on renderEvent until startRenderer sets isRendering. stopRenderer clears the
 * flag and destroyRenderer sets the shutdown flag, both under rendererLock.
 */
package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import com.opentok.android.BaseAudioDevice
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock
import timber.log.Timber

internal class AudioRenderer(audioManager: AudioManager, private val audioTrackHolder: IAudioTrackHolder): IAudioRenderer {

    companion object {
        private const val DELAY_BASE = 1000 // 1000 for (presumed) msec measurement
        private const val NUM_CHANNELS_RENDERING = 1
    }

    private var audioBusProvider: AudioBusProvider? = null
    /**
     * Counts samples written to the track but not yet passed by its playback head. Each write
     * raises it and each advance of the head lowers it.
     */
    private var bufferedPlaySamples = 0
    private var estimatedRenderDelay = 0

    @Volatile
    private var isRendering = false

    /**
     * Holds the track's playback head position as seen after the last successful write.
     */
    private var playPosition = 0
    /**
     * Sets how many samples each round asks the bus for. It is replaced by the device's
     * frames-per-buffer property when that parses to a nonzero value.
     */
    private var samplesPerBuffer = 440
    private var outputSamplingRate = 44100
    @Volatile
    private var shutdownRenderThread = false
    @Volatile
    private var renderWorker: Thread? = null

    // Playback
    private val rendererLock = ReentrantLock(true) // audio renderer lock
    private val renderEvent = rendererLock.newCondition() //signaling object

    /**
     * Built on first use, after the init block has read the device sample rate property.
     */
    private val rendererSettings by lazy { BaseAudioDevice.AudioSettings(outputSamplingRate, NUM_CHANNELS_RENDERING) }
    /**
     * Holds a heap copy of playBuffer's samples, because the track holder's write takes a byte
     * array. It has the same size as playBuffer.
     */
    private val tempBufPlay: ByteArray
    private var playBuffer: ByteBuffer? = null // direct buffers are non-GC!

    init {
        setupOutputSamplingRate(audioManager)
        var audioSessionBufferSize = 1760 // VOIP: 20 ms
        try {
            val audioSessionBufferSizeStr =
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
            samplesPerBuffer = audioSessionBufferSizeStr.toInt()
            // The property counts frames, at two bytes per 16-bit mono frame. For example, "192"
            // gives a 384-byte buffer, while "0" keeps 1760 bytes and restores 440 samples.
            val propertyBufferSize = samplesPerBuffer * 2
            if (propertyBufferSize != 0) {
                audioSessionBufferSize = propertyBufferSize
            } else {
                samplesPerBuffer = 440
            }
        } catch (e: NumberFormatException) {
            // A non-numeric property leaves 440 samples and 1760 bytes in place.
            Timber.e(e, "DefaultAudioDevice()")
        }

        try {
            // If allocation fails, playBuffer stays null and the worker only waits.
            playBuffer = ByteBuffer.allocateDirect(audioSessionBufferSize)
        } catch (e: OutOfMemoryError) {
            Timber.e(e.message)
        } catch (e: IllegalStateException) {
            Timber.e(e.message)
        }

        tempBufPlay = ByteArray(audioSessionBufferSize)
    }

    private val renderThread = Runnable {
        // The sample count, bus and buffer are read once when the worker starts. A provider set
        // after initRenderer is not seen by that worker.
        val renderSize = samplesPerBuffer
        val audioBus = audioBusProvider?.provideAudioBus()
        val localPlayBuffer = playBuffer

        setThreadPriority()

        // The loop ends once destroyRenderer sets the flag, or when a later initRenderer has
        // replaced renderWorker with a newer thread.
        while (!shutdownRenderThread && Thread.currentThread() === renderWorker) {
            rendererLock.lock()
            try {
                if (!isRendering || audioBus == null || localPlayBuffer == null) {
                    //Nothing to play, yet
                    renderEvent.await()
                } else {
                    // The lock is dropped during the bus read, so start, stop and destroy are not
                    // held up by it.
                    rendererLock.unlock()
                    localPlayBuffer.clear()
                    val playSamples = audioBus.readRenderData(playBuffer, renderSize)
                    rendererLock.lock()

                    // This is rechecked after relocking: samples read while stopRenderer ran are
                    // dropped rather than written.
                    if (audioTrackHolder.isReady() && isRendering) {
                        // Each mono 16-bit sample is two bytes.
                        val playBytes = playSamples shl 1
                        localPlayBuffer.get(tempBufPlay, 0, playBytes)
                        val writeCount = audioTrackHolder.write(tempBufPlay, 0, playBytes)
                        if (writeCount > 0) {
                            bufferedPlaySamples += writeCount shr 1
                            val playbackHeadPosition = audioTrackHolder.getPlaybackHeadPosition()
                            if (playbackHeadPosition < playPosition) {
                                // head position went back (e.g. track was reset)
                                playPosition = 0
                            }
                            // Samples the head has played since the last write leave the queue.
                            // For example, with 192 buffered and the head moving from 1000 to
                            // 1100, 92 remain. At 44100 Hz, 882 buffered samples give 882 * 1000 /
                            // 44100 = 20 ms.
                            bufferedPlaySamples -= playbackHeadPosition - playPosition
                            playPosition = playbackHeadPosition
                            estimatedRenderDelay = bufferedPlaySamples * DELAY_BASE / outputSamplingRate
                        } else {
                            // A zero or negative count is thrown here and logged by the catch
                            // below, and the loop carries on with the next round.
                            when (writeCount) {
                                AudioTrack.ERROR_INVALID_OPERATION -> throw IllegalStateException("renderThread(): AudioTrack.ERROR_INVALID_OPERATION")
                                AudioTrack.ERROR_BAD_VALUE -> throw IllegalStateException("renderThread(): AudioTrack.ERROR_BAD_VALUE")
                                AudioTrack.ERROR -> throw IllegalStateException("renderThread(): AudioTrack.ERROR or default")
                                else -> throw IllegalStateException("renderThread(): AudioTrack.ERROR or default $writeCount")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            } finally {
                rendererLock.unlock()
            }
        }
    }

    private fun setupOutputSamplingRate(audioManager: AudioManager) {
        try {
            val outputSamplingRateStr =
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
            outputSamplingRate = outputSamplingRateStr.toInt()
        } catch (e: NumberFormatException) {
            Timber.e(e, "DefaultAudioDevice()")
        } finally {
            // This runs after both success and a failed parse. A failed parse keeps the field's
            // earlier 44100, and a parsed 0 falls back to it.
            if (outputSamplingRate == 0) {
                outputSamplingRate = 44100 // Default to 44100 Hz
            }
        }
    }

    private fun setThreadPriority() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        } catch (e: IllegalArgumentException) {
            Timber.e("android.os.Process.setThreadPriority(): " + e.message)
        } catch (e: SecurityException) {
            Timber.e("android.os.Process.setThreadPriority(): " + e.message)
        }
    }

    override fun initRenderer() {
        // Any previous track is released before a new one is set up from the lazily built
        // settings.
        audioTrackHolder.release()
        audioTrackHolder.setup(rendererSettings)

        shutdownRenderThread = false
        // The queued-sample count starts from zero for the new track.
        bufferedPlaySamples = 0

        // Every call starts a new worker. An older one leaves at its next loop check because it is
        // no longer renderWorker.
        val worker = Thread(renderThread)
        renderWorker = worker
        worker.start()
    }

    override fun startRenderer() {
        // The track is playing before the flag wakes the worker, so the worker's first write goes
        // to a playing track.
        audioTrackHolder.play()
        rendererLock.lock()
        isRendering = true //signals the worker thread that playout is underway
        renderEvent.signal() // starts playout immediately
        rendererLock.unlock()
    }

    override fun stopRenderer() {
        rendererLock.lock()
        try {
            audioTrackHolder.stop()
        } finally {
            // The flag is cleared in finally, so rendering stops even if stopping the track
            // throws.
            isRendering = false
            rendererLock.unlock()
        }
    }

    override fun destroyRenderer() {
        rendererLock.lock()
        audioTrackHolder.release()
        shutdownRenderThread = true
        // Wakes a worker waiting on renderEvent so that it sees the shutdown flag and leaves its
        // loop.
        renderEvent.signal()
        rendererLock.unlock()
    }

    override fun isRendering(): Boolean {
        return isRendering
    }

    override fun setAudioBusProvider(audioBusProvider: AudioBusProvider) {
        this.audioBusProvider = audioBusProvider
    }

    override fun getRenderSettings(): BaseAudioDevice.AudioSettings {
        return rendererSettings
    }

    /**
     * Gives the value in milliseconds, taken from the last successful write.
     */
    override fun getEstimatedRenderDelay(): Int {
        return estimatedRenderDelay
    }
}
