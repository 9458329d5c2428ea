/*
 * Adapts the OpenTok BaseAudioDevice to delegated parts: the capturer and renderer do the audio
 * work, the audio state holder tracks output mode and routing, and the phone state holder reports
 * calls. In init, both parts get this device as their audio bus source, and the listeners are set.
 * The SDK then drives the init, start, stop and destroy calls, which forward to the parts and turn
 * their IllegalStateException (and, for initCapturer, IllegalArgumentException) into a false
 * result. The wasRendering and wasCapturing flags are shared between the phone listener and the
 * destroy methods and record which side a call stopped.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import com.opentok.android.BaseAudioDevice
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioBusProvider
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.IAudioCapturer
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.IAudioRenderer
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.IAudioStateHolder
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.IPhoneStateHolder
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.OutputType
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PossibleAudioOutputType
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * Audio device that delegates capturing and rendering to the given capturer and renderer,
 * and pauses both while a phone call is active.
 */
class AdvancedAudioDevice(
    private val audioStateHolder: IAudioStateHolder,
    private val phoneStateHolder: IPhoneStateHolder,
    private val audioRenderer: IAudioRenderer,
    private val audioCapturer: IAudioCapturer,
) : BaseAudioDevice(), AudioBusProvider {
    //region companion object
    companion object {
        const val DEFAULT_SAMPLE_RATE: Int = 44100 // samples per second;
        const val SAMPLE_SIZE_IN_BYTES: Int = 2
        private const val STEREO_CHANNELS: Int = 2 // 1 for mono capture/render
        /**
         * 440 samples at 44100 Hz is just under 10 ms of audio, and the buffer size below works
         * out to 440 × 2 × 2 = 1760 bytes.
         */
        const val DEFAULT_SAMPLES_PER_BUFFER: Int = 440
        const val DEFAULT_BUFFER_SIZE: Int =
            DEFAULT_SAMPLES_PER_BUFFER * STEREO_CHANNELS * SAMPLE_SIZE_IN_BYTES // Sample count × 2 channels × 2 bytes per sample
    }

    //endregion companion object

    //region fields
    private var wasRendering: Boolean = false
    private var wasCapturing: Boolean = false


    //endregion fields

    init {
        // The renderer and capturer reach the base class audio bus through provideAudioBus on this
        // device.
        audioRenderer.setAudioBusProvider(this)
        audioCapturer.setAudioBusProvider(this)

        audioStateHolder.setAudioModeChangeListener { mode ->
            Timber.d("on audioModeChangeListener: $mode")
            // Calls the base implementation rather than this class's setOutputMode, which would
            // pass the mode back to the audio state holder that just reported it.
            super.setOutputMode(mode)
        }

        // Register listener so we can stop/start renderer & capturer in case we receive a phone call
        phoneStateHolder.setOnPhoneStateChangesListener(object :
            IPhoneStateHolder.OnPhoneStateChangesListener {
            override fun onPhoneIdle() {
                Timber.d("phoneStateChangesListener: onPhoneIdle")
                if (wasRendering) {
                    // Goes through this class's startRenderer, so the audio state holder is
                    // activated again as well.
                    startRenderer()
                    wasRendering = false
                }
                if (wasCapturing) {
                    startCapturer()
                    wasCapturing = false
                }
            }

            // Sets a flag only for the side that was running, so onPhoneIdle restarts just that
            // side. The flags are reset by onPhoneIdle, destroyCapturer and destroyRenderer.
            override fun onPhoneActive() {
                Timber.d("phoneStateChangesListener: onPhoneActive")
                if (audioRenderer.isRendering()) {
                    stopRenderer()
                    wasRendering = true
                }

                if (audioCapturer.isCapturing()) {
                    stopCapturer()
                    wasCapturing = true
                }
            }
        })
    }


    //region override BaseAudioDevice functions
    override fun initCapturer(): Boolean {
        var result = false
        Timber.d("initCapturer")

        // register to phone state listener for interruption handling
        phoneStateHolder.registerPhoneStateListener()

        // Only these two exception types give false; any other exception propagates to the caller.
        try {
            audioCapturer.initCapturer()
            result = true
        } catch (e: IllegalArgumentException) {
            Timber.e(e)
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
        return result
    }

    override fun destroyCapturer(): Boolean {
        Timber.d("destroyCapturer")
        audioCapturer.destroyCapturer()

        // unregister to phone state listener for interuption
        phoneStateHolder.unRegisterPhoneStateListener()

        // Cleared so a later phone idle event does not restart a capturer that was destroyed
        // during a call.
        wasCapturing = false
        return true
    }

    override fun getEstimatedCaptureDelay(): Int {
        return audioCapturer.getEstimatedCaptureDelay()
    }

    override fun startCapturer(): Boolean {
        Timber.d("startCapturer")
        var result = false
        try {
            audioCapturer.startCapturer()
            result = true
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
        return result
    }

    override fun stopCapturer(): Boolean {
        Timber.d("stopCapturer")
        var result = false
        try {
            audioCapturer.stopCapturer()
            result = true
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
        return result
    }

    override fun getCaptureSettings(): AudioSettings {
        return audioCapturer.getCaptureSettings()
    }

    override fun initRenderer(): Boolean {
        Timber.d("initRenderer")
        // The audio state holder starts here and stops in destroyRenderer, bracketing the
        // renderer's life; registerPhoneStateListener is also called from initCapturer.
        audioStateHolder.start()
        // register to phone state listener for interruption handling
        phoneStateHolder.registerPhoneStateListener()

        return try {
            audioRenderer.initRenderer()
            true
        } catch (e: IllegalStateException) {
            Timber.e(e)
            false
        }
    }

    override fun destroyRenderer(): Boolean {
        Timber.d("destroyRenderer")
        audioRenderer.destroyRenderer()
        audioStateHolder.stop()

        // unregister to phone state listener for interuption
        phoneStateHolder.unRegisterPhoneStateListener()

        // Cleared for the same reason as wasCapturing in destroyCapturer.
        wasRendering = false
        return true
    }

    override fun getEstimatedRenderDelay(): Int {
        return audioRenderer.getEstimatedRenderDelay()
    }

    override fun startRenderer(): Boolean {
        Timber.d("Start Renderer")
        // Activation comes before the renderer starts, and it still happens if startRenderer then
        // throws and false is returned.
        audioStateHolder.activate()

        var result = false
        try {
            audioRenderer.startRenderer()
            result = true
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
        return result
    }

    override fun stopRenderer(): Boolean {
        Timber.d("Stop Renderer")
        // Deactivated first; stopRenderer can still fail afterwards, which returns false with the
        // holder already inactive.
        audioStateHolder.deactivate()

        var result = false
        try {
            audioRenderer.stopRenderer()
            result = true
        } catch (e: IllegalStateException) {
            Timber.e(e)
        }
        return result
    }

    override fun getRenderSettings(): AudioSettings {
        return audioRenderer.getRenderSettings()
    }

    override fun setOutputMode(mode: OutputMode): Boolean {
        Timber.d("outputmode set to : $mode")
        super.setOutputMode(mode)
        // The base class records the mode and the holder applies it; the result is true whatever
        // either of them does.
        audioStateHolder.setOutputMode(mode)
        return true
    }

    @Synchronized
    override fun onPause() {
        // Only logs; pause and resume make no capturer or renderer calls, so interruptions are
        // handled through the phone listener and the explicit stop calls.
        Timber.d("onPause")
    }

    @Synchronized
    override fun onResume() {
        Timber.d("onResume() called")
    }
    //endregion override BaseAudioDevice functions


    //region public functions
    override fun getBluetoothState(): BluetoothState {
        return audioStateHolder.getBluetoothState()
    }

    override fun provideAudioBus(): AudioBus {
        // This is the base class's bus, the same one the renderer and capturer reach through the
        // provider set in init.
        return audioBus
    }

    fun setAudioOutput(outputType: OutputType) {
        Timber.d("setAudioOutput: $outputType")
        audioStateHolder.setAudioType(outputType)
    }
    //endregion public functions

    //region Getter/setter
    val possibleAudioOutputTypes: StateFlow<List<PossibleAudioOutputType>>
        get() = audioStateHolder.getPossibleAudioOutputs()
    //endregion Getter/setter
}
