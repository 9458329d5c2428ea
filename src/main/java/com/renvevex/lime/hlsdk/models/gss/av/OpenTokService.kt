/*
 * Wraps one OpenTok session for a video call: it connects with the GSS session-ready info,
 * publishes the local stream, and subscribes to each remote stream. connectToService builds and
 * connects the session. The session's onConnected sets isConnected and publishes. onStreamReceived
 * creates a renderer and a muted subscriber keyed by stream id, and onStreamDropped,
 * onDisconnected and shutDownService tear them down. Two main-thread coroutines combine the
 * publisher's stream flow with the live-caption flags to switch caption subscribing and
 * publishing. Publisher work is forwarded to an OpenTokPublisher helper, and connection and video
 * callbacks go to logging delegates.
 */
package com.renvevex.lime.hlsdk.models.gss.av

import android.content.Context
import android.text.TextUtils
import com.opentok.android.AudioDeviceManager
import com.opentok.android.Connection
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.opentok.android.VideoUtils
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.misc.Environment
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.CallLogSender
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.HLStream
import com.renvevex.lime.hlsdk.models.gss.HLVideoServiceListener
import com.renvevex.lime.hlsdk.models.gss.PublisherService
import com.renvevex.lime.hlsdk.models.gss.VideoStreamService
import com.renvevex.lime.hlsdk.models.gss.av.callstats.CallStatsReceiver
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaptionsListener
import com.renvevex.lime.hlsdk.models.gss.av.delegates.SimpleConnectionListener
import com.renvevex.lime.hlsdk.models.gss.av.delegates.SimpleVideoListener
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.BufferRing
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

/**
 * This defers ConnectionListener calls to [simpleConnectionListener]
 * This is the interface to all our interactions with OpenTok.
 * The OpenTok session is created from connectToService. Both the publisher
 * and the subscribers are handled by this class.
 *
 * The subscribers are added in subscribeSilently (and removed in onStreamDropped)
 */
internal class OpenTokService(
    private val context: Context,
    private val mHLVideoServiceListener: HLVideoServiceListener,
    private val logSender: CallLogSender,
    private val gssNetworkFacade: GssNetworkFacade,
    private val openTokRenderers: ArrayList<VIPTokRenderer> = arrayListOf(),
    private val callStatsReceiver: CallStatsReceiver = CallStatsReceiver(),
    private val captionsListener: LiveCaptionsListener,
) : VideoStreamService, Session.SessionListener, SubscriberKit.SubscriberListener, Session.ConnectionListener,
    SubscriberKit.VideoListener, PublisherService {

    /**
     * Receives the ConnectionListener callbacks that this class unwraps with !! and forwards.
     */
    private val simpleConnectionListener = SimpleConnectionListener(logSender)
    /**
     * Video callbacks from every remote subscriber are forwarded here, and the lambda reports the
     * first received frame to the service listener.
     */
    private val simpleSubscriberCallbacks = SimpleVideoListener(logSender) {
        mHLVideoServiceListener.onFirstFrameReceived()
    }
    /**
     * Set only after createSession has called connect, and cleared in onDisconnected; while it is
     * non-null, connectToService does not build another session.
     */
    private var openTokSession: Session? = null
    /**
     * Taken from the ready info before any session exists, so getSessionId reports it even if
     * session creation then fails; cleared on disconnect.
     */
    private var sessionId: String? = null
    /**
     * True between the session's onConnected and onDisconnected callbacks; publish requires it,
     * and onLocalParticipantSet and republish check it first.
     */
    override var isConnected = false

    /**
     * The lambda gives the publisher, on each call, the latest debug stats of every subscriber
     * renderer that has some, skipping renderers whose stats are null.
     */
    private val openTokPublisher = OpenTokPublisher(
        context,
        mHLVideoServiceListener,
        logSender,
        callStatsReceiver,
        gssNetworkFacade,
        {
            openTokRenderers.mapNotNull { it.latestDebugStats }
        },
    )

    /**
     * Each new renderer built in subscribeSilently starts in this mode; the switch methods push a
     * change to existing subscribers only when the value actually flips.
     */
    private var useBasicRenderer = true
    /**
     * Remote subscribers keyed by stream id; put replaces any earlier entry with the same id. The
     * subscriber to our own stream for captions is kept apart in ownSubscriber.
     */
    private val openTokSubscribers = HashMap<String, Subscriber>()

    /**
     * Coroutines run on the main thread, starting at once when already on it; an uncaught
     * exception is only logged and does not crash the app.
     */
    private val coroutineContext: CoroutineContext = Dispatchers.Main.immediate +
        object :
            AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Timber.e(exception)
            }
        }

    /**
     * SupervisorJob keeps a failure in one caption collector from cancelling the other;
     * shutDownService cancels the whole scope.
     */
    private val scope = CoroutineScope(coroutineContext + SupervisorJob())

    /**
     * Both flags are collected as flows in init and read by their current value in publish and
     * subscribeSilently.
     */
    private val shouldSubscribeLiveCaptions = HLGssVideoManager.liveCaptionsStateManager.shouldSubscribeToLiveCaptions
    private val shouldPublishLiveCaptions = HLGssVideoManager.liveCaptionsStateManager.shouldPublishLiveCaptions

    init {
        // Runs again whenever the publisher stream or the subscribe flag changes, after both have
        // emitted once. For example, a true flag with a null stream enables remote captions only;
        // once the stream arrives, the own-stream caption subscriber is added too.
        scope.launch {
            combine(
                getPublisherStream(),
                shouldSubscribeLiveCaptions,
                { stream, shouldSubscribe -> stream to shouldSubscribe },
            )
                .collect {
                    val stream = it.first
                    if (it.second) {
                        subscribeLiveCaptions()
                        if (stream != null) {
                            subscribeToOwnCaptions(stream)
                        }
                    } else {
                        // Turning the flag off disables captions on the remote and own subscribers
                        // but keeps the subscribers themselves.
                        unSubscribeLiveCaptions()
                    }
                }
        }

        // Captions are published only while a publisher stream exists and the flag is on; for
        // example, a null stream with a true flag gives false.
        scope.launch {
            combine(
                getPublisherStream(),
                shouldPublishLiveCaptions,
                { stream, shouldPublish -> stream != null && shouldPublish },
            ).collect {
                setPublishLiveCaptions(it)
            }
        }
    }

    /** [VideoStreamService] */
    override fun connectToService(gssSessionReadyInfo: GssSessionReadyInfo?) {
        Timber.d("connectToService %s", gssSessionReadyInfo)

        // Without ready info nothing is created, and isConnected stays false.
        if (gssSessionReadyInfo == null) {
            Timber.w("failed to connect to OpenTok: GssSessionReadyInfo is null")
            return
        }
        sessionId = gssSessionReadyInfo.openTokSessionId
        // An existing session is kept as is, although sessionId has just been overwritten from the
        // new info.
        openTokSession?.let {
            Timber.d("we were already connected")
        } ?: run {
            // The data center comes from shared preferences, with the default label used when
            // nothing is stored and again below if the read returns null.
            val dataCenterName = SharedPrefsUtil.readSharedSetting(
                context.applicationContext,
                "hl_data_center",
                Environment.DEFAULT_DATACENTER.label,
            )
            // Exceptions from building or connecting are logged and swallowed. openTokSession is
            // then still null, so a later connectToService call tries again.
            try {
                createSession(dataCenterName ?: Environment.DEFAULT_DATACENTER.label, gssSessionReadyInfo)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    private fun createSession(dataCenterName: String, gssSessionReadyInfo: GssSessionReadyInfo) {
        // An unknown data center name has no config, so no session is created and the caller gets
        // no error.
        val config = Environment.ENVIRONMENT_CONFIG[dataCenterName]

        if (config == null) {
            Timber.e("environment config is empty for $dataCenterName, can't create opentok service!")
            return
        }
        // The API key comes from the data center config, and the session id and the token passed
        // to connect come from the ready info.
        val session = Session.Builder(
            context,
            config["opentok_api_key"],
            gssSessionReadyInfo.openTokSessionId,
        ).setIpWhitelist(true).build()
        // Listeners are attached before connect so that onConnected and the stream and connection
        // callbacks reach this class.
        session.setSessionListener(this)
        session.setConnectionListener(this)
        val token = gssSessionReadyInfo.openTokToken
        session.connect(token)
        // Stored after connect is requested; the connection itself is reported later through
        // onConnected.
        openTokSession = session
        Timber.d(">>>ANDRSDK-1437 opentok session id: %s", openTokSession?.sessionId)
    }


    /** [PublisherService] */
    override fun onLocalParticipantSet() {
        // Before the session connects, nothing happens here, because onConnected publishes on its
        // own.
        if (isConnected) {
            publish()
        }
    }

    private fun publish() {
        Timber.d("publish")
        // check throws IllegalStateException with this message when the session is not connected.
        check(isConnected) {
            "OpenTok has to be connected and the local GSS participant has to be created before we publish"
        }
        // When the helper returns no publisher, nothing is published and no error is logged.
        val publisher = createPublisher()
        publisher?.let {
            openTokSession?.let { session ->
                session.publish(publisher)
                // Applies the current caption flag right after publishing, without waiting for the
                // combined flow in init to emit.
                setPublishLiveCaptions(shouldPublishLiveCaptions.value)
            } ?: Timber.e("session is null")
        }
    }

    override fun getSessionId(): String {
        // An empty string when no ready info has arrived or after a disconnect.
        return sessionId ?: ""
    }

    override fun getTotalBandwidth(): Long {
        return callStatsReceiver.getTotalBandwidth()
    }

    /**
     * Order matters here. Audio is muted and the scope cancelled so the caption collectors stop.
     * The publisher is unpublished before it is destroyed, and all subscribers are unsubscribed.
     * The session listener is detached before disconnect, so this class no longer receives session
     * callbacks such as onDisconnected. Finally stats and renderers shut down.
     */
    override fun shutDownService() {
        Timber.d("andrsdk-218 shutDownOpenTok %s", AudioDeviceManager.getAudioDevice())

        muteAudio()
        scope.cancel()
        getPublisher()?.let {
            openTokSession?.unpublish(it)
        }
        destroyPublisher()
        disableVideo()
        cleanupAllSubscribers(unsubscribe = true)
        Timber.d("andrsdk-218 disconnecting from session")
        openTokSession?.setSessionListener(null)
        openTokSession?.disconnect()
        callStatsReceiver.shutDown()
        openTokRenderers.forEach {
            it.shutdown()
        }
    }

    private fun cleanupAllSubscribers(unsubscribe: Boolean) {
        // Removing through the iterator empties the map during the loop without a
        // ConcurrentModificationException.
        val iterator = openTokSubscribers.iterator()
        while (iterator.hasNext()) {
            cleanupSubscriber(iterator.next().value, shouldUnsubscribe = unsubscribe)
            iterator.remove()
        }
        // The own captions subscriber is not in the map, so it is cleaned up separately and then
        // cleared.
        cleanupSubscriber(ownSubscriber, shouldUnsubscribe = unsubscribe)
        ownSubscriber = null
    }

    private var ownSubscriber: Subscriber? = null
    /**
     * A null subscriber does nothing. Otherwise its listeners are detached, its stats and remote
     * buffer entries are dropped by stream id, it is unsubscribed if asked, and then it is
     * destroyed.
     */
    private fun cleanupSubscriber(subscriber: Subscriber?, shouldUnsubscribe: Boolean) {
        Timber.d("cleanupSubscriber")
        subscriber?.let {
            Timber.d("unsubscribing from: %s", subscriber.stream.streamId)
            subscriber.audioStatsListener = null
            subscriber.videoStatsListener = null
            subscriber.videoListener = null
            callStatsReceiver.removeSubscriber(subscriber.stream.streamId)
            // Callers pass false when the session or the stream is already gone.
            if (shouldUnsubscribe) {
                openTokSession?.unsubscribe(subscriber)
            }
            BufferManager.removeRemoteBuffer(subscriber.stream.streamId)
            subscriber.subscriberListener = null
            subscriber.destroy()
        }
    }

    override fun switchToBasicRenderer() {
        if (!useBasicRenderer) {
            useBasicRenderer = true
            updateSubscribers()
        }
    }

    /**
     * The cast holds because subscribeSilently builds every map subscriber with a VIPTokRenderer;
     * the own captions subscriber is outside the map and unaffected.
     */
    private fun updateSubscribers() {
        openTokSubscribers.entries.forEach {
            (it.value.renderer as VIPTokRenderer).useBasicRenderer = useBasicRenderer
        }
    }

    override fun switchToCustomRenderer() {
        if (useBasicRenderer) {
            useBasicRenderer = false
            updateSubscribers()
        }
    }

    /** [VideoStreamService] */
    override fun getHLStreams(): Collection<HLStream> {
        // Builds a fresh list with one entry per remote subscriber, then the local publisher if
        // one exists; the own captions subscriber is not included.
        val streams = ArrayList<HLStream>()
        openTokSubscribers.values.forEach {
            streams.add(OpenTokStream(it))
        }

        getPublisher()?.let {
            streams.add(OpenTokStream(it))
        }
        return streams
    }

    /**
     * Unknown stream ids are ignored; this only turns audio on, since subscribeSilently starts
     * every subscriber muted.
     */
    override fun subscribeToAudio(streamId: String) {
        openTokSubscribers[streamId]?.let {
            it.subscribeToAudio = true
        }
    }

    override fun subscribeToVideo(streamId: String) {
        openTokSubscribers[streamId]?.let {
            it.subscribeToVideo = true
        }
    }

    override fun unsubscribeFromVideo(streamId: String) {
        openTokSubscribers[streamId]?.let {
            it.subscribeToVideo = false
        }
    }

    /**
     * The first renderer whose stream id matches and that is in basic mode gets the participant,
     * and the method returns. TextUtils.equals treats two nulls as equal. Otherwise a non-null
     * participant goes to the publisher renderer, for example when the matching remote renderer is
     * in custom mode, and a null participant is dropped.
     */
    override fun updateRenderer(participant: StateParticipant?, streamId: String?) {
        openTokRenderers.forEach {
            if (TextUtils.equals(it.streamId, streamId) && it.useBasicRenderer) {
                it.setStateParticipant(participant)
                return
            }
        }
        participant?.let {
            updatePublisherRenderer(participant, streamId)
        }
    }

    override fun setPreferredResolutionForStream(streamId: String, width: Int, height: Int) {
        openTokSubscribers[streamId]?.let {
            // Ignored for unknown stream ids.
            it.preferredResolution = VideoUtils.Size(width, height)
        }
    }

    /**
     * When connected, the current publisher is unpublished and the call suspends until the helper
     * reports its disconnection; then it is cleared and a new one is published. If the session
     * disconnects during that wait, publish's check throws.
     */
    override suspend fun republish() {
        if (!isConnected) {
            Timber.w("republish already in progress")
            return
        }
        getPublisher()?.let {
            openTokSession?.unpublish(it)
            awaitDisconnection()
        }
        nullPublisher()
        publish()
    }

    /** [SessionListener] */
    override fun onConnected(session: Session) {
        Timber.d("onConnected(Session) on: $this")
        isConnected = true
        // The camera and mic state machines learn that the connection is up before publish runs.
        gssNetworkFacade.cameraStateMachine.apply {
            setVideoStreamServiceConnected(true)
        }

        gssNetworkFacade.micStateMachine.apply {
            setVideoStreamServiceConnected(true)
        }
        // Publishes right on connection; onLocalParticipantSet also publishes if it runs later
        // while connected.
        publish()
        logSender.sendCallLogEvent(LogLevel.DEBUG, "SessionListener.onConnected")
    }

    /** [SessionListener] */
    override fun onDisconnected(session: Session) {
        Timber.d("onDisconnected: ${session.sessionId}")
        isConnected = false
        gssNetworkFacade.cameraStateMachine.setVideoStreamServiceConnected(false)
        gssNetworkFacade.micStateMachine.setVideoStreamServiceConnected(false)
        logSender.sendCallLogEvent(LogLevel.DEBUG, "SessionListener.onDisconnected")
        // Listeners are detached so the dead session sends no more callbacks here.
        openTokSession?.let {
            it.setSessionListener(null)
            it.setConnectionListener(null)
        }
        // The session is gone, so subscribers are destroyed without unsubscribing.
        cleanupAllSubscribers(unsubscribe = false)
        // Clearing both lets the next connectToService build a new session.
        sessionId = null
        openTokSession = null
    }

    /** [SessionListener] */
    override fun onStreamReceived(session: Session, stream: Stream) {
        Timber.v(
            "onStreamReceived(Session, Stream): ${stream.streamId} " +
                " myName: ${getLocalParticipantName()} stream name:  ${stream.name}",
        )

        // A stream named with our own participant id is our own published stream; it is not
        // subscribed here, and its captions go through subscribeToOwnCaptions instead.
        if (stream.name == gssNetworkFacade.localParticipant.participantId) {
            Timber.d("this is our old stream. forget it")
            return
        }

        logSender.sendCallLogEvent(LogLevel.DEBUG, "SessionListener.onStreamReceived" + " & StreamId: ${stream.streamId}")

        subscribeSilently(stream)
    }

    private fun subscribeSilently(stream: Stream) {
        Timber.d("subscribeSilently: ${stream.streamId}")
        // Each remote stream gets its own renderer, recorded in openTokRenderers for debug stats,
        // renderer switching and shutdown; the renderer also receives the audio and video stats.
        val openTokRenderer = VIPTokRenderer(stream.streamId, callStatsReceiver, useBasicRenderer)
        openTokRenderers.add(openTokRenderer)
        val subscriber = Subscriber.Builder(HLGssVideoManager.context, stream)
            .renderer(openTokRenderer).build()
        openTokSubscribers.put(stream.streamId, subscriber)
        subscriber.subscriberListener = this
        subscriber.videoListener = this
        subscriber.videoStatsListener = openTokRenderer
        subscriber.audioStatsListener = openTokRenderer

        // The caption state is set from the current flag before subscribing; later flag changes
        // reach this subscriber through the collectors in init.
        if (shouldSubscribeLiveCaptions.value) {
            subscribeToCaptions(subscriber)
        } else {
            subscriber.setSubscribeToCaptions(false)
        }

        Timber.d(
            "subscribing to stream: ${stream.streamId} with name: ${stream.name} on connection: ${stream.connection.connectionId}",
        )

        // Subscribes with video and audio off until subscribeToVideo or subscribeToAudio enables
        // them. With a null session, the subscriber is still stored but never subscribed.
        openTokSession?.subscribe(subscriber)
        subscriber.setSubscribeToVideo(false)
        subscriber.setSubscribeToAudio(false)

        // The facade is told about the new remote stream through a wrapper around its subscriber.
        gssNetworkFacade.onOpenTokStreamReceived(OpenTokStream(subscriber))
    }

    internal fun subscribeLiveCaptions() {
        Timber.d("subscribeLiveCaptions")
        openTokSubscribers.entries.forEach {
            subscribeToCaptions(it.value)
        }
    }

    internal fun subscribeToOwnCaptions(publisherStream: Stream) {
        // Reuses the existing own subscriber for the same stream; one for an older stream is
        // cleaned up first. Otherwise it builds one without audio or video that
        // only turns on captions after its own onConnected fires.
        ownSubscriber?.takeIf { it.stream != publisherStream }?.let {
            cleanupSubscriber(it, shouldUnsubscribe = false)
            ownSubscriber = null
        }
        // also keeps the existing subscriber for the same stream and re-enables its captions; run
        // builds a new one when there is none.
        ownSubscriber = ownSubscriber?.also {
            subscribeToCaptions(it)
        } ?: run {
            Subscriber.Builder(HLGssVideoManager.context, publisherStream)
                .build().apply {
                    // The built subscriber is treated as nullable, so a null result subscribes
                    // nothing and leaves ownSubscriber null.
                    this?.setSubscribeToAudio(false)
                    this?.setSubscribeToVideo(false)
                    this?.subscriberListener = object : SubscriberKit.SubscriberListener {
                        override fun onConnected(subscriberKit: SubscriberKit) {
                            // Captions are enabled only once this subscriber reports it is
                            // connected.
                            subscribeToCaptions(subscriberKit)
                        }

                        override fun onDisconnected(subscriberKit: SubscriberKit) {
                        }

                        override fun onError(subscriberKit: SubscriberKit, openTokException: OpentokError) {
                        }
                    }
                    // Subscribed only after the listener is set, so its onConnected callback is
                    // received.
                    if (this != null) {
                        openTokSession?.subscribe(this)
                    }
                }
        }
    }

    internal fun unSubscribeLiveCaptions() {
        Timber.d("unSubscribeLiveCaptions")
        openTokSubscribers.entries.forEach {
            it.value.setSubscribeToCaptions(false)
        }
        ownSubscriber?.setSubscribeToCaptions(false)
    }

    /**
     * Turns captions on and sends each caption, with the stream's name and id, its text and
     * whether it is final, to captionsListener.
     */
    private fun subscribeToCaptions(subscriber: SubscriberKit) {
        subscriber.setSubscribeToCaptions(true)
        subscriber.setCaptionsListener { subscriberKit, text, isFinal ->
            captionsListener.onCaption(
                subscriberKit.stream.name,
                subscriberKit.stream.streamId,
                text,
                isFinal,
            )
        }
    }

    /** [SessionListener] */
    override fun onStreamDropped(session: Session, stream: Stream) {
        Timber.d("onStreamDropped: ${stream.streamId} myName: ${getLocalParticipantName()}")
        logSender.sendCallLogEvent(LogLevel.DEBUG, "SessionListener.onStreamDropped" + " & StreamId: ${stream.streamId}")

        // Remove the renderer we created for this stream
        val rendererIterator = openTokRenderers.listIterator()
        // Drops every renderer with the dropped stream's id from the list, removing through the
        // list iterator.
        while (rendererIterator.hasNext()) {
            val renderer = rendererIterator.next()
            if (renderer.streamId == stream.streamId) {
                rendererIterator.remove()
            }
        }

        // Remove the subscriber maintained for this stream
        val subscriber = openTokSubscribers.remove(stream.streamId)
        // The subscriber is destroyed without unsubscribing, since the stream is gone, and only
        // when the removed subscriber belongs to this same stream.
        if (subscriber != null && subscriber.stream != null && subscriber.stream == stream) {
            cleanupSubscriber(subscriber, false)
        }
    }

    /** [SessionListener] */
    override fun onError(session: Session, opentokError: OpentokError) {
        Timber.e("Session exception: %s\nthis: ${this}", opentokError.message)
        // Session errors are only reported to the listener as stream errors; nothing is torn down
        // here.
        openTokErrorShutdown(opentokError, "SessionListener.onError ")
    }

    /** [SubscriberListener] */
    override fun onError(subscriberKit: SubscriberKit, opentokError: OpentokError) {
        Timber.e(
            "onError subscriberKit: ${opentokError.errorCode} - ${opentokError.message} -- ${opentokError.errorDomain}\n${subscriberKit.stream.streamId}",
        )

        val subscriber = openTokSubscribers[subscriberKit.stream.streamId]
        // Only a connection timeout on a subscriber in the map is retried, by reattaching this
        // class as listener and subscribing again; any other error becomes a stream error.
        if (opentokError.errorCode == OpentokError.ErrorCode.ConnectionTimedOut && subscriber != null) {
            val mSubscriberKit: Subscriber = subscriberKit as Subscriber
            mSubscriberKit.subscriberListener = this
            mSubscriberKit.videoListener = this
            openTokSession?.subscribe(mSubscriberKit)
        } else {
            openTokErrorShutdown(opentokError, "SubscriberListener.onError ")
        }
    }

    private fun getLocalParticipantName(): String {
        return gssNetworkFacade.localParticipant.name ?: ""
    }

    private fun openTokErrorShutdown(opentokError: OpentokError, log: String) {
        // The message joins the caller's label with the error text and code, as
        // "SessionListener.onError & Error: ... & ErrorCode: ...".
        mHLVideoServiceListener.onStreamError(
            log + "& Error: ${opentokError.message} & ErrorCode: ${opentokError.errorCode}",
        )
    }

    /**
     * From here, the PublisherService methods forward unchanged to openTokPublisher, which holds
     * the publisher state.
     */
    override suspend fun awaitDisconnection() {
        openTokPublisher.awaitDisconnection()
    }

    override fun createPublisher(): Publisher? {
        return openTokPublisher.createPublisher()
    }

    override fun destroyPublisher() {
        openTokPublisher.destroyPublisher()
    }

    override fun disableVideo() {
        openTokPublisher.disableVideo()
    }

    override fun enableVideo() {
        openTokPublisher.enableVideo()
    }

    override fun getPublisher(): Publisher? {
        return openTokPublisher.getPublisher()
    }

    /**
     * Collected by both coroutines in init to drive the caption state.
     */
    override fun getPublisherStream(): StateFlow<Stream?> {
        return openTokPublisher.getPublisherStream()
    }

    override fun isMuted(): Boolean {
        return openTokPublisher.isMuted()
    }

    override fun muteAudio() {
        openTokPublisher.muteAudio()
    }

    override fun nullPublisher() {
        openTokPublisher.nullPublisher()
    }

    /** [SubscriberListener] */
    override fun onConnected(subscriberKit: SubscriberKit?) {
    }

    /** [ConnectionListener] */
    override fun onConnectionCreated(session: Session?, connection: Connection?) {
        // !! throws NullPointerException if the SDK passes a null session or connection.
        simpleConnectionListener.onConnectionCreated(session!!, connection!!)
    }

    /** [ConnectionListener] */
    override fun onConnectionDestroyed(session: Session?, connection: Connection?) {
        simpleConnectionListener.onConnectionDestroyed(session!!, connection!!)
    }

    /** [SubscriberListener] */
    override fun onDisconnected(subscriberKit: SubscriberKit?) {
    }

    /** [VideoListener] */
    override fun onVideoDataReceived(subscriberKit: SubscriberKit?) {
        simpleSubscriberCallbacks.onVideoDataReceived(subscriberKit!!)
    }

    /** [VideoListener] */
    override fun onVideoDisableWarning(subscriberKit: SubscriberKit?) {
        // Unlike the other forwarded video callbacks, the nullable subscriber is passed through
        // without !!.
        simpleSubscriberCallbacks.onVideoDisableWarning(subscriberKit)
    }

    /** [VideoListener] */
    override fun onVideoDisableWarningLifted(subscriberKit: SubscriberKit?) {
        simpleSubscriberCallbacks.onVideoDisableWarningLifted(subscriberKit)
    }

    /** [VideoListener] */
    override fun onVideoDisabled(subscriberKit: SubscriberKit?, reason: String?) {
        simpleSubscriberCallbacks.onVideoDisabled(subscriberKit!!, reason!!)
    }

    /** [VideoListener] */
    override fun onVideoEnabled(subscriberKit: SubscriberKit?, reason: String?) {
        simpleSubscriberCallbacks.onVideoEnabled(subscriberKit!!, reason!!)
    }

    override fun setCaptureBufferRing(bufferRing: BufferRing?) {
        openTokPublisher.setCaptureBufferRing(bufferRing)
    }

    override fun setCaptureRotation(degrees: Int) {
        openTokPublisher.setCaptureRotation(degrees)
    }

    override fun setIsScreenSharing(isScreenSharing: Boolean) {
        openTokPublisher.setIsScreenSharing(isScreenSharing)
    }

    override fun setPublishLiveCaptions(enable: Boolean) {
        openTokPublisher.setPublishLiveCaptions(enable)
    }

    override fun unmuteAudio() {
        openTokPublisher.unmuteAudio()
    }

    override fun updatePublisherRenderer(participant: StateParticipant, streamId: String?) {
        openTokPublisher.updatePublisherRenderer(participant, streamId)
    }
}
