/*
 * Owns one OpenTok Publisher built on a VIPTokCapturer and a LocalStreamRenderer. It keeps audio,
 * video and caption publishing in line with the mic and camera state machines on GssNetworkFacade.
 * createPublisher builds the publisher and stamps the start time, and the PublisherListener
 * callbacks then expose the live Stream through getPublisherStream. Those callbacks also start or
 * stop call stats on callStatsReceiver and report setup time or errors to HLVideoServiceListener.
 * awaitDisconnection and onStreamDestroyed share the isWaitingForStreamDisconnect flag so a caller
 * can wait for teardown.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.os.SystemClock

import com.torvator.camera.yearclass.DeviceInfo
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.Stream
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSender
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import com.renvevex.lime.hlsdk.models.gss.HLVideoServiceListener
import com.renvevex.lime.hlsdk.models.gss.PublisherService
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsAnalyzer
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsReceiver
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats
import com.renvevex.lime.hlsdk.models.gss.av.publishing.VIPTokCapturer
import com.renvevex.lime.hlsdk.models.renderer.BufferRing

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull

import timber.log.Timber

class OpenTokPublisher(private val context: Context,
                       private val mHLVideoServiceListener: HLVideoServiceListener,
                       private val logSender: CallLogSender,
                       private val callStatsReceiver: CallStatsReceiver,
                       private val gssNetworkFacade: GssNetworkFacade,
                       private val getRenderersDebugStat: () -> List<DebugStats>
): PublisherService, PublisherKit.PublisherListener, VIPTokCapturer.DebugStatsListener {
    private var localStreamRenderer: LocalStreamRenderer? = null
    private var publisher: Publisher? = null
    private val openTokCapturer: VIPTokCapturer = VIPTokCapturer()
    /**
     * Elapsed-realtime stamp taken in createPublisher; onStreamCreated subtracts it to report how
     * long publishing took.
     */
    private var timeToPublish: Long = 0
    private val _publisherStream = MutableStateFlow<Stream?>(null)
    private val publisherStream: StateFlow<Stream?> = _publisherStream.asStateFlow()
    /**
     * Set by awaitDisconnection and cleared either by onStreamDestroyed or when the wait ends by
     * timeout.
     */
    private val isWaitingForStreamDisconnect = AtomicBoolean(false)

    init {
        // The capturer reports its stats through onDebugStatsUpdated. destroyPublisher detaches
        // this listener, and only this init block attaches it.
        openTokCapturer.setDebugStatsListener(this)
    }

    override fun createPublisher(): Publisher? {
        Timber.d("createPublisher")

        // A publisher is built only if none exists and the mic or camera permission is granted.
        // Otherwise the listener gets onVideoEstablished(1) and null is returned, which also
        // happens when a publisher already exists.
        if (publisher == null && canPublish()) {
            localStreamRenderer = LocalStreamRenderer(context)
            val publisher = Publisher.Builder(context)
                .name(gssNetworkFacade.localParticipant.participantId)
                .capturer(openTokCapturer)
                .renderer(localStreamRenderer)
                .build()
            publisher.setPublisherListener(this)
            // A null value from either state machine counts as off, so the publisher starts muted
            // or camera-off until told otherwise.
            publisher.setPublishAudio(gssNetworkFacade.micStateMachine.shouldMicBeOn.value ?: false)
            publisher.setPublishVideo(gssNetworkFacade.cameraStateMachine.shouldCameraBeOn.value ?: false)

            publisher.setPublishCaptions(gssNetworkFacade.shouldPublishOpenTokCaptions())

            this.publisher = publisher
            timeToPublish = SystemClock.elapsedRealtime()
            return this.publisher
        }
        mHLVideoServiceListener.onVideoEstablished(1)
        return null
    }

    override fun getPublisherStream(): StateFlow<Stream?> = publisherStream

    override fun getPublisher(): Publisher? {
        return this.publisher
    }

    /**
     * Unlike destroyPublisher, this leaves the renderer running and the capturer listener
     * attached; it only drops the reference and its callbacks.
     */
    override fun nullPublisher() {
        publisher?.setPublisherListener(null)
        this.publisher = null
    }

    override suspend fun awaitDisconnection() {
        // Polls every DISCONNECT_WAIT_DELAY (100 ms) until onStreamDestroyed clears the flag,
        // giving up after DISCONNECT_TIMEOUT (1000 ms), so there are about ten checks at most.
        // Only a destroy callback that arrives after the flag is set ends the wait early.
        withTimeoutOrNull(DISCONNECT_TIMEOUT) {
            try {
                isWaitingForStreamDisconnect.set(true)
                while (isWaitingForStreamDisconnect.get()) {
                    delay(DISCONNECT_WAIT_DELAY)
                }
            } catch (e: Exception) {
                Timber.e(e, "Error while waiting for stream disconnect")
                isWaitingForStreamDisconnect.set(false)
            }
        }
    }

    override fun destroyPublisher() {
        Timber.d("destroyPublisher")
        try {
            publisher?.setPublisherListener(null)
            localStreamRenderer?.shutdown()
        } catch (e: Exception) {
            Timber.e(e, "Error while shutting down OpenTok")
        } finally {
            publisher = null
            openTokCapturer.setDebugStatsListener(null)
        }
    }

    override fun disableVideo() {
        Timber.d("disableVideo")
        stopPublishingVideo()
    }

    /**
     * Stops stats analysis and capture unconditionally, even if video was already off.
     */
    private fun stopPublishingVideo() {
        callStatsReceiver.stopAnalyzing()
        publisher?.setPublishVideo(false)
        localStreamRenderer?.setCameraOn(false)
        openTokCapturer.stopCapture()
    }

    override fun enableVideo() {
        Timber.d("enableVideo")
        // Only acts when a publisher exists and is not already publishing video, so repeated calls
        // do not restart capture.
        if (publisher != null && !publisher!!.publishVideo) {
            startPublishingVideo()
            localStreamRenderer?.setCameraOn(true)
        }
    }

    override fun setPublishLiveCaptions(enabled: Boolean) {
        Timber.d("setPublishLiveCaptions: %s", enabled)
        if (publisher != null && publisher!!.publishCaptions != enabled) {
            publisher!!.setPublishCaptions(enabled)
        }
    }

    private fun startPublishingVideo() {
        Timber.d("startPublishingVideo")
        callStatsReceiver.startAnalyzing()
        publisher?.setPublishVideo(true)
        openTokCapturer.startCapture()
    }

    private fun canPublish(): Boolean {
        // Either permission on its own is enough to allow publishing.
        return gssNetworkFacade.micStateMachine.getPermissionGranted() ||
                gssNetworkFacade.cameraStateMachine.permissionGranted
    }

    override fun muteAudio() {
        publisher?.setPublishAudio(false)
    }

    override fun unmuteAudio() {
        publisher?.setPublishAudio(true)
    }

    override fun isMuted(): Boolean {
        // With no publisher this reports not muted.
        return publisher != null && !publisher!!.publishAudio
    }

    override fun setCaptureRotation(rotation: Int) {
        openTokCapturer.setRotation(rotation)
    }

    override fun setCaptureBufferRing(bufferRing: BufferRing?) {
        openTokCapturer.setBufferRing(bufferRing)
    }

    override fun setIsScreenSharing(sharing: Boolean) {
        Timber.d("Set screen sharing mode " + sharing + " for " + publisher)
        publisher?.let {
            if (sharing) {
                it.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen)
            } else {
                it.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera)
            }
        }
    }

    override fun updatePublisherRenderer(participant: StateParticipant, streamId: String?) {
        // Only the local stream is updated. If both the publisher's stream id and streamId are
        // null, they compare equal and the renderer is still updated.
        if(publisher?.stream?.streamId == streamId) {
            localStreamRenderer?.setCameraOn(participant.isCameraOn)
        }
    }

    override fun onDebugStatsUpdated(debugStats: DebugStats) {
        // The capturer's entry comes first, followed by every renderer's stats from
        // getRenderersDebugStat.
        val debugStatsList = mutableListOf<DebugStats>()
        debugStatsList.add(debugStats)
        debugStatsList.addAll(getRenderersDebugStat())
        gssNetworkFacade.updateDebugStats(debugStatsList)
    }

    //Region publisher listener.
    override fun onStreamCreated(publisherKit: PublisherKit, stream: Stream) {
        Timber.v(
            "onStreamCreated %s  myName: %s stream name: %s",
            stream.streamId,
            getLocalParticipantName(),
            stream.name
        )
        var call_log_stream = "PublisherListener.onStreamCreated & CreationTime: " + stream.creationTime + " & StreamId: " + stream.streamId
        logSender.sendCallLogEvent(LogLevel.DEBUG, call_log_stream)
        call_log_stream = "Cores: " + DeviceInfo.getNumberOfCPUCores() + ", maxfreq: " + DeviceInfo.getCPUMaxFreqGHzString() + ",hardware profile set to: " + gssNetworkFacade.deviceCallProfileLimit
        logSender.sendCallLogEvent(LogLevel.DEBUG, call_log_stream)
        gssNetworkFacade.onOpenTokStreamCreated(stream.streamId)
        // A fresh analyzer, bound to this capturer, is installed for each created stream.
        callStatsReceiver.callStatsAnalyzer = CallStatsAnalyzer(openTokCapturer, callStatsReceiver)
        publisher?.let {
            // Stats analysis starts here only if video is already being published; otherwise
            // startPublishingVideo starts it later.
            if (it.publishVideo) {
                callStatsReceiver.startAnalyzing()
            }
            // As in createPublisher, a null mic state counts as off here.
            val shouldPublishAudio = gssNetworkFacade.micStateMachine.shouldMicBeOn.value ?: false
            it.setPublishAudio(shouldPublishAudio)
        }
        openTokCapturer.setPublisherConnected(true);
        publisherKit.setVideoStatsListener(callStatsReceiver)
        publisherKit.setAudioStatsListener(callStatsReceiver)
        _publisherStream.value = stream
        // Reports setup time in milliseconds; for example, a stamp of 10500 and a current time of
        // 12000 give 1500.
        mHLVideoServiceListener.onVideoEstablished((SystemClock.elapsedRealtime() - timeToPublish).toInt())
    }

    private fun getLocalParticipantName(): String =
        gssNetworkFacade.localParticipant.name.orEmpty()


    override fun onStreamDestroyed(publisherKit: PublisherKit, stream: Stream) {
        Timber.v("onStreamDestroyed ${stream.streamId} myName: ${getLocalParticipantName()}")
        val call_log_stream =
            "PublisherListener.onStreamDestroyed & StreamId: ${stream.streamId}"
        logSender.sendCallLogEvent(LogLevel.DEBUG, call_log_stream)

        callStatsReceiver.stopAnalyzing()
        // Releases any awaitDisconnection loop and clears the exposed stream so collectors see
        // null.
        isWaitingForStreamDisconnect.set(false)
        _publisherStream.value = null
    }

    override fun onError(publisherKit: PublisherKit, opentokError: OpentokError) {
        Timber.e("Publisher exception: " + opentokError.message)
        // Before the stream exists, the id is logged as the literal text null.
        val streamId = if (publisherKit.stream == null) "null" else publisherKit.stream.streamId
        val call_log_stream = "PublisherListener.onError & StreamId: $streamId"
        openTokErrorShutdown(opentokError, call_log_stream)
    }

    private fun openTokErrorShutdown(opentokError: OpentokError, error_init: String) {
        // The error is only reported; the publisher is not torn down here.
        mHLVideoServiceListener.onStreamError("$error_init & Error: " + opentokError.message + " & ErrorCode: " + opentokError.errorCode)
    }

    companion object {
        private const val DISCONNECT_TIMEOUT = 1000L
        private const val DISCONNECT_WAIT_DELAY = 100L
    }
}
