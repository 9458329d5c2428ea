package com.renvevex.lime.hlsdk.models.gss.av.audioDevice

import android.content.Context
import android.media.AudioRecord
import android.os.Process
import com.opentok.android.BaseAudioDevice
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock
import timber.log.Timber

/**
 * One worker thread, started by init/start when none is running, moves 10 ms mono reads from the recorder into the bus,
 * guarded by captureLock.
 */
internal class AudioCapturer(private val context: Context, private val audioRecordHolder: IAudioRecordHolder): IAudioCapturer {

    companion object {
        /**
         * 44100 / 100 = 441 samples per read, i.e. 882 bytes of 16-bit mono.
         */
        private const val RATE_BASEMENT = 100 // reads of 1/100 s worth of samples

        private const val DELAY_BASE = 1000 // 1000 for (presumed) msec measurement
        private const val NUM_CHANNELS_CAPTURING = 1
    }

    @Volatile
    private var isCapturing = false

    private var audioBusProvider: AudioBusProvider? = null
    private var estimatedCaptureDelay = 0

    // Capture
    private var recBuffer: ByteBuffer? = null // the buffer into which we record samples as direct memory block (no GC)!
    private val captureLock = ReentrantLock(true) //audio capture lock
    private val captureEvent = captureLock.newCondition() //signaling object

    private val captureSamplingRate = 44100 // [Hz]
    private val captureSettings = BaseAudioDevice.AudioSettings(captureSamplingRate, NUM_CHANNELS_CAPTURING)

    /**
     * Must hold at least one read of 882 bytes. It is copied whole into recBuffer, so both stay
     * 1760 bytes.
     */
    private val tempBufRec: ByteArray = ByteArray(1760) // VOIP: 20 ms

    @Volatile
    private var shutdownCaptureThread = false

    @Volatile
    private var captureWorker: Thread? = null

    init {
        setupRecBuffer()
    }

    private val captureThread = Runnable {
        var lengthInSamples = 0
        // 441 samples; shl 1 below turns this into 882 bytes.
        val sizeInSamples = captureSamplingRate / RATE_BASEMENT //buffer size, SAMPLES

        // Read once when the thread starts. If allocation failed it stays null and this thread
        // only waits.
        val localRecBuffer = recBuffer

        setThreadPriority()

        while (!shutdownCaptureThread && Thread.currentThread() === captureWorker) {
            lengthInSamples = 0
            captureLock.lock()
            try {
                // await releases captureLock until startCapturer or destroyCapturer signals.
                if (!isCapturing || localRecBuffer == null) {
                    //Nothing to capture, yet
                    captureEvent.await()
                } else if (audioRecordHolder.isReady()) {
                    // The read runs while holding captureLock, so stopCapturer and destroyCapturer
                    // block until it returns.
                    val readBytes = audioRecordHolder.read(tempBufRec, 0, sizeInSamples shl 1)
                    if (readBytes < 0) {
                        isCapturing = false
                        when (readBytes) {
                            AudioRecord.ERROR_INVALID_OPERATION -> throw IllegalStateException("captureThread(): AudioRecord.ERROR_INVALID_OPERATION")
                            AudioRecord.ERROR_BAD_VALUE -> throw IllegalStateException("captureThread(): AudioRecord.ERROR_BAD_VALUE")
                            else -> throw IllegalStateException("captureThread(): AudioRecord.ERROR or default")
                        }
                    }

                    localRecBuffer.rewind()
                    // All 1760 bytes are copied from position 0. Only the first lengthInSamples
                    // samples are fresh.
                    localRecBuffer.put(tempBufRec)
                    lengthInSamples = readBytes shr 1 //convert to sample counter
                } else {
                    // recorder not ready: nothing is delivered this round
                    continue
                }

            } catch (e: Exception) {
                // Errors are logged and the loop keeps running until shutdownCaptureThread is set.
                Timber.e(e)
            } finally {
                captureLock.unlock()
            }

            if (lengthInSamples == 0) continue

            // Runs outside the lock with this round's sample count. With no provider or bus the data
            // is dropped.
            audioBusProvider?.provideAudioBus()?.writeCaptureData(recBuffer, lengthInSamples)

            // 441 samples * 1000 / 44100 = 10 ms.
            estimatedCaptureDelay = lengthInSamples * DELAY_BASE / captureSamplingRate
        }
    }

    override fun isCapturing(): Boolean {
        return isCapturing
    }

    /**
     * Starts a worker unless one is still running. It runs until destroyCapturer sets the shutdown
     * flag.
     */
    override fun initCapturer() {
        shutdownCaptureThread = false

        audioRecordHolder.release()
        audioRecordHolder.setup(context, captureSettings)

        startCaptureWorker()
    }

    /**
     * Rebuilds the recorder once, e.g. if permission was granted after init. It returns without
     * starting anything if still not ready.
     */
    override fun startCapturer() {
        if (!audioRecordHolder.isReady()) {
            audioRecordHolder.release()
            audioRecordHolder.setup(context, captureSettings)
        }

        if (!audioRecordHolder.isReady()) return

        startCaptureWorker()

        // Recording starts before isCapturing is raised, so the first read after the signal finds
        // a started recorder.
        audioRecordHolder.startRecording()
        captureLock.lock()
        isCapturing = true // signals the worker thread that capturing is running
        captureEvent.signal() // starts capturing immediately
        captureLock.unlock()
    }

    override fun stopCapturer() {
        captureLock.lock()
        try {
            if (audioRecordHolder.isReady()) {
                audioRecordHolder.stopRecording()
            }
        } finally {
            // Cleared in finally so capturing stops even when stopRecording throws.
            isCapturing = false
            captureLock.unlock()
        }
    }

    override fun destroyCapturer() {
        captureLock.lock()
        try {
            audioRecordHolder.release()
            shutdownCaptureThread = true
            // A later init starts a new worker even while this one is still leaving.
            captureWorker = null
            // Wakes all waiting workers so they see the shutdown flag and leave their loop.
            captureEvent.signalAll()
        } finally {
            captureLock.unlock()
        }
    }

    override fun setAudioBusProvider(audioBusProvider: AudioBusProvider) {
        this.audioBusProvider = audioBusProvider
    }

    override fun getCaptureSettings(): BaseAudioDevice.AudioSettings {
        return captureSettings
    }

    override fun getEstimatedCaptureDelay(): Int {
        return estimatedCaptureDelay
    }

    private fun setupRecBuffer() {
        //Use direct memory access to pass to native code (no GC)
        try {
            // Same size as tempBufRec, which is put into it in full.
            recBuffer = ByteBuffer.allocateDirect(1760) // VOIP: 20 ms
        } catch (e: OutOfMemoryError) {
            Timber.e(e.message)
        } catch (e: IllegalStateException) {
            Timber.e(e.message)
        }
    }

    private fun startCaptureWorker() {
        if (captureWorker?.isAlive == true) return
        // Stored before start, so the worker's first loop check finds itself.
        val worker = Thread(captureThread)
        captureWorker = worker
        worker.start()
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
}
