/*
 * Drives connecting and reconnecting the video stream service and turns its callbacks into call
 * events. connect sets up the audio device, shuts down the previous stream service, builds and
 * connects a new one, and may post a watchdog that calls reconnect if video is not established in
 * time. Stream errors go through reconnect, which delays the next connect by 5 s and starts a 90 s
 * timer. Once that timer fires, the next stream error ends the call instead of retrying. A first
 * frame cancels the timer, and onSessionEnded clears all per-session flags.
 */
package com.renvevex.lime.hlsdk.models.gss

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.opentok.android.AudioDeviceManager
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.gss.av.AdvancedAudioDevice
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokService
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioCapturer
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRecordHolder
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioRenderer
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioStateHolder
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.AudioTrackHolder
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.BluetoothHeadsetStateProvider
import com.renvevex.lime.hlsdk.models.gss.av.audioDevice.PhoneStateHolder
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

private const val CONNECTION_DELAY = 5000L
/**
 * Milliseconds from the first reconnect until stream errors stop retrying and end the call
 * instead.
 */
private const val RECONNECT_TIMEOUT = 90000L
/**
 * Added to timeoutBase to get the connect watchdog delay; with timeoutBase 0 the watchdog fires
 * after 3000 ms.
 */
private const val CONNECT_TIMEOUT_STEP = 3000L

class HLVideoServiceManager(val videoManager: HLGssVideoManager) :
    HLVideoServiceListener, OnGssSessionEndedListener {
    private var mReconnectTimer: Timer? = null
    private var connectAttempts = 0
    private var endCallOnError = false
    /**
     * Stays true while a delayed connect is pending, so several errors within the 5 s delay queue
     * only one connect.
     */
    private var isReconnectScheduled = false
    private var videoEstablished = false
    var timeoutBase = 0

    override fun onSessionEnded() {
        timeoutBase = 0
        mReconnectTimer?.cancel()
        mReconnectTimer = null
        endCallOnError = false
        connectAttempts = 0
        videoEstablished = false
    }

    /**
     * Clearing the give-up flag and stopping the 90 s timer means a later stream error retries
     * again instead of ending the call.
     */
    override fun onFirstFrameReceived() {
        videoManager.firstFrameReceived = true
        endCallOnError = false
        cancelReconnectTimer()
        videoManager.fireEvent(FirstFrameReadyEvent(), false)
    }

    override fun onStreamError(message: String) {
        if (endCallOnError) {
            Timber.d("ANDRSDK-863 - got a stream error, will give up")
            videoManager.endCall(message)
        } else {
            Timber.d("ANDRSDK-863 - got a stream error, will attempt to reconnect")
            reconnect()
        }
    }

    override fun onVideoEstablished(connectTime: Int) {
        Timber.d("ANDRSDK-863 onVideoEstablished %s", connectTime)
        videoEstablished = true
        videoManager.onOpenTokVideoEstablished(connectTime)
    }

    /**
     * The AR channel is refreshed on every call, even when no timer was running.
     */
    private fun cancelReconnectTimer() {
        if (mReconnectTimer != null) {
            Timber.d("fwd - canceling reconnection timer")
            mReconnectTimer!!.cancel()
            mReconnectTimer = null
        }
        videoManager.updateARChannel()
    }

    /**
     * Reports timeoutBase + 1 as the connect time (1 when timeoutBase is 0). This also sets
     * videoEstablished, so later connect calls post no new watchdog, and then it retries.
     */
    private fun onTookTooLongToConnect() {
        onVideoEstablished(timeoutBase + 1)
        reconnect()
    }

    fun connect() {
        Timber.d("attempting to connect to opentok with timeoutBase: $timeoutBase")
        // The watchdog is posted only before video is established and only with camera permission.
        // The callback checks the flag again because video may be established during the wait.
        if (!videoEstablished && videoManager.cameraStateMachine.permissionGranted) {
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (!videoEstablished) {
                        onTookTooLongToConnect()
                    }
                },
                (timeoutBase + CONNECT_TIMEOUT_STEP)
            )
        }
        connectAttempts++
        val isMicMuted: Boolean = videoManager.videoStreamService?.isMuted()
            ?: false
        // The mute state is read from the old service before it is shut down, so the new service
        // can restore it.
        videoManager.videoStreamService?.shutDownService()
        val ctx = HLGssVideoManager.context
        // Without a context nothing is rebuilt, so no stream service is left after the old one was
        // shut down.
        if (ctx != null) {
            setupAudioDevice(ctx)
            setupOpenTokService(ctx, isMicMuted)
        }
    }

    fun republish() {
        // republish runs on the main dispatcher whatever thread calls this.
        CoroutineScope(Dispatchers.Main).launch {
            videoManager.videoStreamService?.republish()
        }
    }

    private fun setupOpenTokService(ctx: Context, wasMicMuted: Boolean) {
        OpenTokService(
            ctx,
            this@HLVideoServiceManager,
            HLClient.hlGaldrClient,
            videoManager,
            captionsListener = videoManager.liveCaptionsStateManager
        ).also {
            videoManager.videoStreamService = it
            // The mic is turned on only with mic permission and when the previous service was not
            // muted. This is set before connectToService is called.
            val shouldMicBeOn = videoManager.micStateMachine.getPermissionGranted() && !wasMicMuted
            videoManager.setMicOn(shouldMicBeOn)
            it.connectToService(videoManager.mGssSessionReadyInfo)
        }
    }

    /**
     * Reuses an AdvancedAudioDevice already registered with AudioDeviceManager. Otherwise it
     * builds one from the system AudioManager and registers it, so repeated connects keep the same
     * device.
     */
    private fun setupAudioDevice(context: Context) {
        (AudioDeviceManager.getAudioDevice() as? AdvancedAudioDevice)
            ?: (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).let { audioManager ->
                val audioDevice = AdvancedAudioDevice(
                    AudioStateHolder(context, BluetoothHeadsetStateProvider(context)),
                    PhoneStateHolder(context),
                    AudioRenderer(audioManager, AudioTrackHolder()),
                    AudioCapturer(context, AudioRecordHolder())
                )
                AudioDeviceManager.setAudioDevice(audioDevice)
            }
    }

    /**
     * startReconnectTimer runs on every call but only creates a timer when none exists, so the 90
     * s window counts from the first reconnect since the last first frame or session end.
     */
    private fun reconnect() {
        startReconnectTimer()
        if (!isReconnectScheduled) {
            isReconnectScheduled = true
            Handler(Looper.getMainLooper()).postDelayed({
                connect()
                isReconnectScheduled = false
            }, CONNECTION_DELAY)
        }
    }

    private fun startReconnectTimer() {
        Timber.d("ANDRSDK-863 - startReconnectTimer")
        if (mReconnectTimer == null) {
            // No timer exists at this point, so nothing is cancelled; the only effect here is
            // updating the AR channel.
            cancelReconnectTimer()
            mReconnectTimer = Timer()
            // The TimerTask runs on the Timer's own background thread, not on the main thread
            // where the handlers above post.
            mReconnectTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    Timber.d("ANDRSDK-863 - handling reconnect timer")
                    endCallOnError = true
                }
            }, RECONNECT_TIMEOUT)
        }
    }
}
