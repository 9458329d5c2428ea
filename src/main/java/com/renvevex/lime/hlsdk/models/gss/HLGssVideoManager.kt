/*
 * Runs one GSS video call from connection to teardown. setSessionData stores the call and its auth
 * and calls connectToGss, which builds a GssClient; onGssClientConnected then authenticates,
 * authenticate joins, and gssSessionReady waits for the organizer's branding before it installs
 * the session state, a GssStateChangeProcessor, the LiveData observers and the video stream
 * service. Incoming state commands pass through the processor to handleStateChange, which applies
 * them to mGssSessionState; the session state then calls the listener overrides here, which feed
 * LiveData, the camera and mic state machines, the renderers and EventBus. Outgoing changes are
 * built from the current session state and sent through updateState. Leaving runs leave, which
 * shuts the client down one second after the server answers, and leaveVideoSession, which drops
 * the auth, the video service and the processor.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.deferred.Callback
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.SizeF
import android.util.SparseArray
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.google.ar.core.Anchor
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.common.collect.ImmutableList
import com.renvevex.libballyhooj.client.NullClient
import com.renvevex.libballyhooj.client.models.BrandingV421
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.comm.Deserializer
import com.renvevex.libballyhooj.deferred.BasicBlock
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.libballyhooj.gss.GssClient
import com.renvevex.libballyhooj.gss.GssClientInterface
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.Organizer
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.ReceptionUser
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.Resource
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.GssStateChangedListeners
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.MetaDataStateCommand
import com.renvevex.libballyhooj.gss.models.state.ParamsBase
import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.device.DeviceProfileFactory
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent
import com.renvevex.lime.hlsdk.events.KnowledgeType
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent
import com.renvevex.lime.hlsdk.models.gss.av.OpenTokService
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats
import com.renvevex.lime.hlsdk.models.gss.captions.LiveCaptionsStateManager
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.gss.locks.LockManagerQKO
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import com.torvator.camera.CallProfile
import com.torvator.camera.FrozenState
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.TreeSet
import java.util.concurrent.atomic.AtomicReference
import java8.util.Maps
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Process-wide singleton, so isLeaving, isRefreshingState and the session fields carry over from
 * one call to the next until they are reset.
 *
 * Singleton that turns local camera, mic, photo and stream events into GSS state commands for the
 * local participant.
 *
 * Singleton that receives every GSS session state callback and fans it out to the managers held
 * below and to EventBus.
 *
 * As a singleton, this state outlives each call, and leaveVideoSession is where the per-call
 * fields are reset.
 */
object HLGssVideoManager : HLGssClient(),
    GssSessionStateChangedListener,
    OrderedGssStateChangeHandler,
    ARCameraDelegate,
    GssNetworkFacade,
    IPanZoomMatrixHolder by PanZoomMatrixHolder(),
    ViewModelStoreOwner,
    GssAuthTokenProvider,
    GssClientProvider {
    /**
     * Set only when a non-null context is assigned, and read only to log the network type when the
     * video service is connected in onCallReadyForVideo.
     */
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Written here from remote PhotoArMetaData when the local role isn't RECEIVER, and read by
     * updatePhotoArMetaData to send the projection and pose matrices back to the session.
     */
    var arMetaData: ARMetaData? = null
        set(value) {
            field = value
            // Each assignment, including null, restamps the time, so arMatrixUpdateTime tells
            // readers how old the current AR metadata is; elapsedRealtime is monotonic and ignores
            // wall-clock changes.
            arMatrixUpdateTime = SystemClock.elapsedRealtime()
        }

    /**
     * Zero until arMetaData is first assigned; the private setter means only the arMetaData setter
     * moves it.
     */
    var arMatrixUpdateTime: Long = 0
        private set

    /**
     * isFreezing can be true only while getSchema() is below this value, so schema 3 passes the
     * check and schema 4 or later does not.
     */
    private const val FREEZE_MAX_VERSION = 4

    /**
     * Starts true and is recomputed from isCameraControlsAvailable in
     * onMicOrCamPermissionsChanged, which compares old and new values to decide whether to
     * republish.
     */
    val shouldShowCameraControls: MutableLiveData<Boolean> = MutableLiveData(true)

    val shouldShowMicControls = MutableLiveData(true)

    /**
     * Starts muted; setMicOn writes the inverse of its argument before it sends the mic command,
     * so this follows the local audio, not the GSS participant flag.
     */
    val isMicMuted = MutableLiveData(true)

    /**
     * Placeholder until setGssSessionState copies the session's call quality, and later replaced
     * on each onCallQualityChanged.
     */
    val callQuality: MutableLiveData<HLCallQuality> = MutableLiveData(HLCallQuality(2, ""))

    /**
     * Set from the session's role for the local participant in setLocalParticipantIfMatch and
     * onRoleModeChanged; most camera, screenshot and renderer decisions here compare against it,
     * and its setValue writes need the main thread.
     */
    val localRoleType: MutableLiveData<RoleType> = MutableLiveData(RoleType.FACE_TO_FACE)

    /**
     * Written only by onTaskFieldChanged; isScreenShareMode reads it, so screen sharing counts as
     * the task field only after a task field change arrives.
     */
    val taskFieldTypeLiveData: MutableLiveData<TaskFieldType> = MutableLiveData(TaskFieldType.NONE)

    /**
     * Starts true and is rewritten from the isContentBeingShared function on camera on/off and doc
     * sharing changes, not on every state change.
     */
    val isContentBeingShared = MutableLiveData(true)

    /**
     * Set when the branding deferred resolves in gssSessionReady; the as? cast leaves it null
     * whenever that chain yields anything other than a BrandingV421.
     */
    var lastCallBranding:BrandingV421? = null
        private set

    /**
     * Becomes true when the session state or a quality change reports AUDIO_PLUS and stays true
     * for the rest of the call even after audio plus ends; shutdownGssClient resets it.
     */
    var audioPlusHasBeenUsed = false
        private set

    /**
     * Cleared by leaveVideoSession together with the video service, so the next call starts
     * without a frame.
     */
    var firstFrameReceived = false

    /**
     * The HLCall given to setSessionData; it supplies the user token, display name, avatar,
     * request id and the initial mic, camera and audio-plus settings.
     */
    private var sessionData: HLCall? = null

    /**
     * Receives onCallReady, onCallFailed, onCallEnded and onScreenCaptured; every call on it is
     * null-safe, so a call without a delegate still runs.
     */
    var hlCallDelegate: HLCallDelegate? = null
        private set

    /**
     * The state entry whose deviceId equals this device's id; it is set by
     * setLocalParticipantIfMatch and replaced on a full refresh. While it is null, turnOnCamera,
     * turnOffCamera, isPhotoMode, isDocSharing and the telestration clears do nothing or return
     * false.
     */
    private var cachedLocalParticipant: StateParticipant? = null

    /**
     * Filled by getRecordingSettings and setRecordingSettings and cleared in shutdownGssClient;
     * while null, isLocalParticipantOrganizer is false and the recording policy falls back to
     * ALWAYS_OFF.
     */
    private var organizer: Organizer? = null

    /**
     * Created in gssSessionReady with the ready revision and set to null in leaveVideoSession;
     * while it is null, single state changes are not applied and batch changes return false.
     */
    var gssStateChangeProcessor: GssStateChangeProcessor? = null

    private val frozenState: FrozenState? = FrozenState.NOT_FROZEN

    /**
     * Fetched by getSessionHostId right after a successful join and replaced whenever
     * gssHostChanged arrives; null before either.
     */
    private var hostId: String? = null

    /**
     * Connected through hlVideoServiceManager in onCallReadyForVideo when no matching service
     * exists, and shut down and set to null in leaveVideoSession and endCall; each use here is
     * null-safe, so audio, video and renderer calls before that do nothing.
     */
    var videoStreamService: VideoStreamService? = null

    /**
     * Returned by getMaxParticipantsAllowed only while there is no session state.
     */
    private const val DEFAULT_MAX_ALLOWED_PARTICIPANTS = 3

    /**
     * 5 / 3.75 gives about 1.333; used as the starting ratio in photoViewWindowAspectRatio when
     * there is no helper renderable.
     */
    private const val DEFAULT_PHOTO_VIEW_ASPECT_RATIO = 5.0f / 3.75f

    /**
     * Becomes true once onOpenTokVideoEstablished has sent its update, without waiting for the
     * server's answer.
     */
    private val _videoSessionReady = MutableStateFlow(false)

    val videoSessionReady: StateFlow<Boolean> = _videoSessionReady.asStateFlow()

    /**
     * Holds one lock session per QKO uid; uploadResourceForQKO queues the overlay telestration
     * into the session for its uid.
     */
    val lockManagerQKO = LockManagerQKO()

    /**
     * Tracks the participant count, the warning time and session expiry; it is refreshed from the
     * session state whenever participants change.
     */
    private val participantCountManager = ParticipantCountManager()

    /**
     * Registered with observeForever in onCallReadyForVideo and removed in shutdownGssClient; only
     * a true value ends the call, through the GSS path, which also sends the exit event and posts
     * CallFinishedEvent; null and false are ignored.
     */
    private val sessionTimeExpiredObserver = Observer<Boolean?> { expired ->
        if (expired == true) {
            leaveVideoSessionFromGss(CallEndReason.SESSION_ENDED)
        }
    }

    /**
     * Follows the camera state machine's decision about publishing frames; while no video service
     * exists, both branches do nothing.
     */
    private val shouldBeSendingFramesObserver = Observer<Boolean> { shouldSend ->
        if (shouldSend) {
            videoStreamService?.enableVideo()
        } else {
            videoStreamService?.disableVideo()
        }
    }

    /**
     * Turns the state machine's camera decision into a GSS camera-status command for the local
     * participant, so the menu button never writes the session state directly.
     */
    private val shouldGssCameraBeOn = Observer<Boolean> { cameraOn ->
        if (cameraOn) {
            turnOnCamera()
        } else {
            turnOffCamera()
        }
    }

    /**
     * Routes the mic decision to setMicOn, which mutes or unmutes the stream locally and then
     * sends the mic state to GSS.
     */
    private val shouldMicBeOn = Observer<Boolean> { micOn ->
        Timber.d("ANDRSDK-802 shouldMicBeOn: %s", micOn)
        setMicOn(micOn)
    }

    /**
     * Replaced as a whole by updateDebugStats with setValue.
     */
    val debugStatsLiveDataList: MutableLiveData<List<DebugStats>> = MutableLiveData()

    // managers
    val telestrationCommunicator = TelestrationCommunicator(this)

    /**
     * Holds telestration and pan-zoom lock sessions; it is reset when the local participant is set
     * or doc sharing changes, and its sessions are invalidated after a failed matrix update, when
     * another participant takes the pan-zoom lock, and on a switch to FACE_TO_FACE.
     */
    val lockManager = LockManager(this)

    /**
     * Told about received stream ids, participants' stream ids and the switch to the custom
     * renderer; getParticipantStreams reads ranges from it.
     */
    private val streamSubscriberManager = StreamSubscriberManager(this)

    /**
     * Holds users waiting in reception; requests add them, cancellations remove them, and allow or
     * deny marks them handled without waiting for the server.
     */
    private val receptionRoomManager = ReceptionRoomManager(this)

    /**
     * Combines the menu button, permission, role, task field, audio-plus and screen-sharing inputs
     * into the LiveData that the observers above act on.
     */
    override val cameraStateMachine = CameraStateMachine()

    override val micStateMachine = MicStateMachine()

    /**
     * Owns photo mode, doc sharing, chat resources and bitmap uploads; many getters below only
     * expose its LiveData.
     */
    val gssResourceManager = GssResourceManager(this)

    /**
     * Receives timeoutBase when the session is ready, connects the video service in
     * onCallReadyForVideo, and republishes when control availability changes.
     */
    private val hlVideoServiceManager = HLVideoServiceManager(this)

    private val gssChatManager = GssChatManager(this)

    /**
     * Each of these managers gets this object in more than one role, and each one is reset through
     * onSessionEnded in shutdownGssClient.
     */
    val screenCaptureManager = ScreenCaptureManager(this,this)

    val zoomingStateManager = ZoomingStateManager(this,this)

    internal val flashlightStateManager = FlashlightStateManager(this,this)

    /**
     * Also passed with the zooming and flashlight managers as listeners to applyGssStateCommand,
     * so caption changes in incoming commands reach it directly.
     */
    val liveCaptionsStateManager = LiveCaptionsStateManager(this,this,this,this)

    /**
     * A read-only view of the backing field; since the backing value is set with postValue, a
     * main-thread read right after a change can still see the old value.
     */
    @Suppress("PropertyName")
    val screenSharingState: LiveData<ScreenSharing>
        get() = _screenSharingState

    /**
     * Starts as not sharing with no presenter, and shutdownGssClient posts the same value again.
     */
    private val _screenSharingState = MutableLiveData<ScreenSharing>(ScreenSharing(false,null))

    /**
     * Recomputed by updateARChannel from what every participant supports; the private setter keeps
     * changes tied to updateVideoBufferRing.
     */
    var arChannel: ARChannel = ARChannel.NONE
        private set

    /**
     * Read once, when the object is first used, from the device profile factory's maximum call
     * profile.
     */
    override val deviceCallProfileLimit: CallProfile = DeviceProfileFactory.getInstance().getDeviceProfile().getMaxCallProfile()

    /**
     * A weak reference does not keep the Context from being collected, so this process-wide object
     * can hold an Activity's context without outliving it.
     */
    private var contextRef: WeakReference<Context?>? = null

    /**
     * Empty until a context is set; setLocalParticipantIfMatch compares each participant's
     * deviceId with it to find the local participant.
     */
    private var deviceId: String = ""

    /**
     * Set by leave and cleared by setSessionData and by connectToGss when no client is active;
     * while it is true, connecting, authenticating, joining and incoming state changes stop, and
     * the client is shut down instead.
     */
    var isLeaving = false
        private set

    /**
     * Set only when the in-call screen ends the call for everyone, and counted in isCallFinished.
     */
    var isEndingCall = false
        private set

    /**
     * Keeps handleInvalidState from overlapping getState requests, and makes canProcessCommands
     * false until the reply or the error arrives.
     */
    private var isRefreshingState = false

    private const val SHUTDOWN_TASK_DELAY = 1000L

    /**
     * Cleared on the main thread at the end of shutdownGssClient, so ViewModels scoped to this
     * owner last one call.
     */
    private val sharedViewModelStore = ViewModelStore()

    override val localUserRoleType: RoleType?
        get() = localRoleType.value

    /**
     * True once gssSessionReady has stored the ready info, even before branding has resolved and
     * the rest of the setup has run.
     */
    val isInCall: Boolean
        get() = mGssSessionReadyInfo != null

    /**
     * True as soon as a leave has started, when not in a call, or while the call is being ended
     * for everyone.
     */
    val isCallFinished: Boolean
        get() = isLeaving || !isInCall || isEndingCall

    /**
     * A NullClient counts as not connected.
     */
    private val isConnectedToGss: Boolean
        get() = mGssClient != null && mGssClient !is NullClient

    private const val TASK_LEAVE_TIMER_MS = 1000L

    private val isMessagingEnabled: Boolean
        get() {
            return gssSessionState.messagingEnabled
        }

    /**
     * Empty while the local participant is unknown; otherwise it is every participant except the
     * ones with the local id, sorted by StateParticipant's own ordering and returned as an
     * immutable copy.
     */
    val remoteParticipants: List<StateParticipant>
        get() {
            val participants = ArrayList<StateParticipant>()
            // addAll returns a Boolean, so the apply block only serves as a scope; removeIf works
            // on the list itself.
            cachedLocalParticipant?.let { local ->
                participants.addAll(HLGssVideoManager.participants)
                    .apply {
                        participants.removeIf {
                            TextUtils.equals(it.participantId, local.participantId)
                        }
                    }
            }

            participants.sort()
            return ImmutableList.copyOf(participants)
        }

    /**
     * Empty while the client isn't active; otherwise a sorted immutable copy of the session's
     * participants, so callers can't change the state through it.
     */
    val participants: List<StateParticipant>
        get() {
            return if (isActive()) {
                val participants =
                    ArrayList(mGssSessionState?.stateParticipants?.values ?: emptyList())
                participants.sort()
                ImmutableList.copyOf(participants)
            } else {
                emptyList()
            }
        }

    /**
     * Reads the state machine's decision, not the camera flag the session holds for the local
     * participant.
     */
    val isLocalCameraOn: Boolean
        get() = cameraStateMachine.shouldCameraBeOn.value == true

    private val isLocalMicOn: Boolean
        get() = micStateMachine.shouldMicBeOn.value == true

    /**
     * Worked cases: OBSERVER gets no controls; RECEIVER gets them in face-to-face or when neither
     * photo mode nor doc sharing is on; HELPER loses them in doc navigation mode; any other role
     * gets them. A disabled camera or a missing permission wins over the role.
     */
    private val isCameraControlsAvailable: Boolean
        get() {
            if (isCameraDisabled()
                || !cameraStateMachine.permissionGranted
            ) {
                return false
            }
            when (val role = localRoleType.value) {
                RoleType.OBSERVER -> return false
                RoleType.RECEIVER -> return isTaskFieldLiveStream(role)
                RoleType.HELPER -> if (inNavigationMode()) {
                    return false
                }

                else -> {}
            }
            return true
        }

    /**
     * Both the mic-disabled flag set from call center mode and the mic permission must allow it.
     */
    private val isMicControlsAvailable: Boolean
        get() = !isMicDisabled() && micStateMachine.getPermissionGranted()

    val isInSourcePreviewMode: Boolean
        get() = localRoleType.value === RoleType.SOURCE_PREVIEW


    /*
        Starts from the helper renderable's aspect ratio and finds the min
        width/height ratio among the view windows of all the participants
     */
    private val photoViewWindowAspectRatio: Float
        get() {
            // The helper renderable's ratio is the starting minimum, and 5/3.75 is used when there
            // is no renderable.
            val rm = RenderModel.renderableManager
            val photoRenderable = rm?.helperRenderable
            val minAspectRatio =
                AtomicReference(photoRenderable?.renderableAspectRatio ?: DEFAULT_PHOTO_VIEW_ASPECT_RATIO)
            // Without session state the result is 1, whatever the helper renderable's ratio.
            mGssSessionState?.let { sessionState ->
                sessionState.stateParticipants.values
                    .filter { (it?.viewWindow?.size ?: 0) > 1 }
                    .mapNotNull { (it?.viewWindow?.getOrNull(0) ?:0f) to (it?.viewWindow?.getOrNull(1) ?:0f) }
                    .map { RectF(0f, 0f, it.first, it.second) }
                    .filterNot { it.height() == 0f }
                    .forEach {
                        // Example: a 16:9 helper renderable starts at 1.78; windows 1080x1920 give
                        // 0.5625 and 800x600 give 1.33, so the result is 0.5625.
                        val r: Float = it.width() / it.height()
                        if (minAspectRatio.get() > r) {
                            minAspectRatio.set(r)
                        }
                    }
                return minAspectRatio.get()
            }
            return 1f
        }

    val isTelestrationOnFieldEnabled: Boolean
        get() = mGssSessionState?.telestrationOnFieldEnabled ?: false

    /**
     * @return true if AR telestration is currently available. Note, this differs from
     * isTelestrationOnFieldEnabled in that it also requires the receiver's camera to be
     * an AR camera.
     */
    val isArTelestrationAvailable : Boolean
    get() {
        // Needs telestration on the field and a receiver whose camera type is an AR camera; an
        // unknown receiver or a null camera type gives false.
        return (isTelestrationOnFieldEnabled && getParticipantFromId(getReceiverId())?.cameraType?.isArCamera == true)
    }

    val isArTelestrationEnabled : Boolean
        get() {
            // True only in the THREE_D telestration mode; updateVideoBufferRing uses it to pick
            // the capture ring for receivers.
            return gssSessionState.sessionTelestrationMode == SessionTelestrationMode.THREE_D
        }

    val receiverVideoSize: SizeF?
        get() {
            // Null while there is no renderable manager or receiver renderable.
            return RenderModel.renderableManager?.receiverRenderable?.let {
                SizeF(it.width.toFloat(),it.height.toFloat())
            }
        }

    override fun getGssClient(): GssClientInterface {
            return mGssClient
        }

    override fun getGssAuthToken(): String? {
            return mParticipantToken
        }




    /**
     * Assigning null, as shutdownGssClient does, only clears the reference; deviceId and
     * connectivityManager keep their last values.
     */
    var context: Context?
        get() = contextRef?.get()
        set(context) {
        Timber.d(">>>>>> setContext: $context")
        contextRef = WeakReference(context)

        if (context != null) {
            // Refreshed on every non-null context, so the local participant is matched against
            // this device's id.
            deviceId = Util.getDeviceId(context)
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
    }

    /**
     * Entry point of a call. The leaving flags are cleared before connecting because connectToGss
     * returns at once while isLeaving is set, which would keep a call from connecting after a
     * previous one was left.
     */
    fun setSessionData(sessionData: HLCall, hlCallDelegate: HLCallDelegate?) {
        Timber.d("andr-2061 setSessionData")

        this.sessionData = sessionData
        this.hlCallDelegate = hlCallDelegate

        isLeaving = false
        isEndingCall = false

        // leaveVideoSession sets this back to null, which is what stops connectToGss and
        // leaveVideoSessionFromApp from acting again.
        mGssSessionAuth = GssSessionAuth(sessionData.sessionToken, sessionData.gssUrl)

        connectToGss()
    }

    /**
     * True only while sharing is on and the presenter's id equals the local participant's id.
     */
    fun isSelfScreenSharing(): Boolean {
        return (_screenSharingState.value?.isScreenSharing ?: false)
                && (_screenSharingState.value?.presenter == cachedLocalParticipant?.participantId)
    }

    fun getHostId(): String? {
        return hostId
    }

    fun getIsCameraOn(): LiveData<Boolean> {
        return cameraStateMachine.shouldCameraBeOn
    }

    fun getPhotoMode(): LiveData<PhotoMode> {
        return gssResourceManager.photoMode
    }

    fun getResourceForChat(resourceId: String, mimeType: String): InputStream {
        return gssResourceManager.getResourceForChat(resourceId, mimeType)
    }

    fun getDocSharingMode(): LiveData<DocSharingMode> {
        return gssResourceManager.docSharingMode
    }

    fun getDocSharingResource(): LiveData<Bitmap?> {
        return gssResourceManager.docSharingResource
    }

    fun shouldShowCancelButton(): LiveData<Boolean> {
        return gssResourceManager.shouldShowCancelButton
    }

    fun getDocSharingCurrentPageNumber(): LiveData<Int> {
        return gssResourceManager.docSharingCurrentPageNumber
    }

    fun getGssResourceTransmissionState(): LiveData<GssResourceTransmissionState> {
        return gssResourceManager.gssTransmissionStateLiveData
    }

    override val viewModelStore: ViewModelStore
        get() = sharedViewModelStore

    override val aiChatEnabled: Flow<Boolean>
        get() = gssChatManager.aiChatEnabled

    fun getAiBotParticipantId(): String? {
        return gssChatManager.aiBotParticipantId
    }

    fun getParticipantCount(): LiveData<Int?> {
        return participantCountManager.participantCount
    }

    fun getWarningTimeRemaining(): LiveData<Int?> {
        return participantCountManager.warningTimeRemaining
    }

    /**
     * Falls back to 3 while there is no session state.
     */
    fun getMaxParticipantsAllowed(): Int {
        return mGssSessionState?.maxParticipantAllowed ?: DEFAULT_MAX_ALLOWED_PARTICIPANTS
    }

    /**
     * Turns captions on for every stream this client is subscribed to.
     */
    fun enableLiveCaptions() {
        (videoStreamService as? OpenTokService)?.subscribeLiveCaptions()
    }

    fun setPhotoTransformMatrixFromGSS() {
        // Copies the session's matrix into the pan-zoom holder only when the state has one;
        // otherwise the holder keeps its matrix.
        mGssSessionState?.photoTransformationMatrix?.let { photoTransformationMatrix = it }
    }

    fun getGiveHelpBitmap(): Bitmap? {
        return gssResourceManager.getGiveHelpBitmap()
    }

    override fun getUriFromResourceId(uriKey: String): Uri {
        // Gives Uri.EMPTY when the resource manager has no Uri for the key.
        return gssResourceManager.getUriFromResourceId(uriKey) ?: Uri.EMPTY
    }

    override fun downloadAndGetLocalUriForChat(resourceId: String, mimeType: String): Deferred {
        return gssResourceManager.downloadAndGetLocalUriForChat(resourceId, mimeType)
    }

    /**
     * Never null: until the local participant is known it is a participant from an empty Builder,
     * so commands built with its id before then carry that participant's id.
     */
    override val localParticipant: StateParticipant
        get() = cachedLocalParticipant ?: StateParticipant.Builder().build()

    /**
     * Returns quietly without session auth or while leaving. A new client is created only when
     * none is active, and an active client is kept; setting the delegate routes every client
     * callback to this object.
     */
    override fun connectToGss() {
        Timber.d("andr-2061 connecting to GSS on: %s", this)
        if (mGssSessionAuth == null) {
            Timber.w("andr-2061 failed to connect to GSS: session auth is null")
            return
        }

        if (isLeaving) {
            Timber.d("andr-2061 we are aborting this session")
            return
        }

        val connConfig = createConnectionConfigurationFromUrl()
        // A fresh client means a fresh attempt, so the leaving flags are cleared with it.
        if (!isActive) {
            isLeaving = false
            isEndingCall = false
            mGssClient = GssClient(connConfig)

            Timber.d(">>>>>>> new GssClient: %s", mGssClient)

            mGssClient.setGssClientDelegate(this)
        }
    }

    /**
     * On success joins with the call's display name and avatar, unless a leave started meanwhile,
     * in which case the client is shut down; on failure the delegate is told the call failed.
     */
    private fun authenticate(sessionToken: String, userToken: String, deviceId: String): Deferred {
        return _authenticate(sessionToken, userToken, deviceId).also { resultDeferred ->

            resultDeferred.addBlocks({
                if (!isLeaving) {
                    Timber.d("andr-2086 GSS authenticate successful")
                    sessionData?.let {
                        join(it.getLocalUserDisplayName(), it.localUserAvatarUrl)
                    }
                }
                else {
                    Timber.d(">>>>>>> we're aborting")
                    shutdownGssClient()
                }

                true
            }, {
                Timber.e(it, "Error authenticating gss")
                it.printStackTrace()
                hlCallDelegate?.onCallFailed("Error authenticating gss")
                false
            })
        }
    }

    /**
     * Returns null without session data. On success it checks the client is still active and not
     * leaving, stores the join response, applies the camera-disabled permission and fetches the
     * host id; on failure it leaves, posts a failed GssSessionJoinedEvent and reports the failure.
     */
    private fun join(displayName: String, avatarUrl: String): Deferred? {
        return sessionData?.run {
            _join(displayName, avatarUrl, requestId).apply {
                addBlocks({ value ->
                    if (!isActive()) {
                        Timber.w("andr-2086 got callback for join, but GssClient is null")
                        return@addBlocks false
                    }
                    if (isLeaving) {
                        Timber.d(">>>>>>> aborting from join")
                        // A leave that started during the join is finished here, so the server
                        // sees the participant go and the client is shut down.
                        leave()
                        return@addBlocks false
                    }
                    val gssSessionJoinResponse = value as GssSessionJoinResponse
                    Timber.d("andr-2086 GSS join successful: ${gssSessionJoinResponse.callId}")
                    mGssSessionJoinResponse = gssSessionJoinResponse
                    // The join response's camera_disabled permission decides whether the camera
                    // can be used; isCameraDisabled also needs this response to be present.
                    cameraStateMachine.setCameraDisabled(mGssSessionJoinResponse.hasExtraPermission("camera_disabled"))

                    // The host id is fetched only after a successful join, since the request needs
                    // the participant token.
                    getSessionHostId()

                    true
                }, { exception ->
                    Timber.e(exception, "Error joining GSS")
                    leave()
                    EventBus.getDefault().post(GssSessionJoinedEvent(false, exception))
                    hlCallDelegate?.onCallFailed("Error authenticating gss")

                    false
                })
            }
        }
    }

    /**
     * Runs once per client: isLeaving is set before any request, so later calls return null. With
     * a participant token it sends the leave and, on success or failure, schedules the shutdown
     * one second later; without a token it schedules the shutdown directly and returns null.
     */
    fun leave(): Deferred? {
        Timber.d("andr-2086 leave")
        if (mGssClient != null && !isLeaving) {
            isLeaving = true
            val timer = Timer()
            val leaveShutdown : TimerTask= object : TimerTask() {
                override fun run() {
                    // Cancelling the one-shot Timer from its own task ends the timer's thread
                    // after this run.
                    timer.cancel()
                    // Runs on the Timer's thread, which is why shutdownGssClient posts its
                    // observer and ViewModel work to the main looper.
                    shutdownGssClient()
                }
            }

            return if (mParticipantToken != null) {
                _leave().apply {
                    addBlocks({
                        mGssClient.runBlock {
                            timer.schedule(leaveShutdown,TASK_LEAVE_TIMER_MS)
                            true
                        }
                        true
                    }, { exception ->
                        Timber.e(exception, "Error leaving GSS Session")
                        mGssClient.runBlock {
                            timer.schedule(leaveShutdown,TASK_LEAVE_TIMER_MS)
                            true
                        }
                        false
                    })
                }
            } else {
                mGssClient.runBlock {
                    timer.schedule(leaveShutdown,TASK_LEAVE_TIMER_MS)
                    true
                }
                null
            }
        }
        return null
    }

    fun extendSession() {
        // Hands the current session state to the participant count manager.
        participantCountManager.extendSession(gssSessionState)
    }

    /**
     * The pushed state is not used; handleInvalidState fetches the full state and its revision
     * instead.
     */
    override fun gssStateRefreshed(userId: String, sessionId: String, sessionState: GssSessionState, revision: Int): Boolean {
        Timber.d("gssStateRefreshed")
        handleInvalidState();
        return true;
    }

    /**
     * Does nothing while there is no previous state. Participants added are worked out before the
     * state is replaced, so old keys {a, b} and new keys {a, b, c} call onParticipantAdded only
     * for c; a participant missing from the new state gets no onParticipantDeleted here.
     */
    private fun onInvalidStateRefreshed(sessionState: GssSessionState, revision: Int) {
        Timber.d("onInvalidStateRefreshed")
        mGssSessionState?.let { oldState ->
            val oldFeatures = TreeSet(oldState.features)
            val oldDocSharingMode = oldState.docSharingMode
            // whoever joined while no state was kept (a change before the ready state applied is dropped) is added now
            val added = sessionState.stateParticipants.filterKeys { it !in oldState.stateParticipants }.values
            // the local participant kept is the fetched state's entry, the one later changes (captions on) update
            cachedLocalParticipant?.let { local -> sessionState.stateParticipants[local.participantId]?.let { cachedLocalParticipant = it } }
            // The state is replaced before the added participants are announced, so those handlers
            // read the new state.
            setGssSessionState(sessionState)
            added.forEach { onParticipantAdded(it) }

            // Comparing TreeSets ignores order and duplicates, so only a real difference in
            // features fires the event, with an empty list of changed features.
            val newFeatures = TreeSet(sessionState.features)
            if (oldFeatures != newFeatures) {
                val featureEvent = FeaturesUpdatedEvent(sessionState.features, ArrayList())
                fireEvent(featureEvent, false)
            }

            // Carries the old doc sharing mode so subscribers can compare it with the refreshed
            // one.
            fireEvent(GssStateRefreshedEvent(oldDocSharingMode), false)

            // Gives the processor the fetched revision so its queue lines up with the new state.
            gssStateChangeProcessor?.cleanQueue(revision)
        }
    }

    /**
     * Without a processor the batch is reported as not applied.
     */
    override fun gssClientStateBatchChanged(userId: String, sessionId: String, from: String, commands: ArrayList<GssStateCommand>, checkSum: String?, revisionId: Int): Boolean {
        Timber.d("gssClientStateBatchChanged: %s", commands.size)
        return gssStateChangeProcessor?.let {gssStateChangeProcessor ->
            return gssStateChangeProcessor.handleBatchChange(userId, sessionId, from, commands, checkSum, revisionId)
        } ?: false
    }

    /**
     * Reports false while there is no session state, while leaving, or without a processor;
     * otherwise returns what the processor reports.
     */
    override fun gssClientStateChanged(userId: String, sessionId: String, from: String, command: GssStateCommand, revisionId: Int): Boolean {
        var didApply = false
        mGssSessionState?.let {
            if (isLeaving) {
                return false
            }
            gssStateChangeProcessor?.let {gssStateChangeProcessor ->
                didApply = gssStateChangeProcessor.handleStateChange(userId, sessionId, from, command, revisionId)
            }
        }

        return didApply
    }

    override fun canProcessCommands(): Boolean {
        // False during a full state refresh and while the client is inactive.
        return !isRefreshingState && isActive()
    }

    /**
     * Called by the processor for each command it releases; applying the command makes the session
     * state call this object and the zooming, flashlight and captions managers for the changes
     * each of them handles.
     */
    override fun handleStateChange(userId: String, sessionId: String, from: String, command: GssStateCommand, revisionId:Int) {
        Timber.d("ANDRSDK-374 gssClientStateChanged with revisionId: $revisionId\n$command")
        mGssSessionState?.let {
            it.applyGssStateCommand(
                GssStateChangedListeners(this, zoomingStateManager, flashlightStateManager, liveCaptionsStateManager),
                MetaDataStateCommand(userId, sessionId, from, command, revisionId))
        }
    }

    /**
     * The getState reply is an array: element 0 is the state map and element 1 the latest
     * revision, so [stateMap, 57] refreshes to revision 57, and a reply with fewer than two
     * elements changes nothing. The flag is cleared before parsing, so a later invalid state can
     * start a new fetch.
     */
    override fun handleInvalidState() {
        if (!isRefreshingState) {
            isRefreshingState = true
            mGssClient.getState(mParticipantToken).addBlocks({value ->
                isRefreshingState = false
                value.run {
                    val valueArray = value as Array<Any>
                    if (valueArray.size > 1) {
                        val gssStateMap: Map<String, Any> = valueArray[0] as Map<String, Any>
                        val gssState = Deserializer.deserializeGssSessionState(
                            gssStateMap
                        )!!
                        val tempLatestRevision = valueArray[1] as Int

                        onInvalidStateRefreshed(gssState, tempLatestRevision)
                    }
                }
                value
            }, {
                // An error also clears the flag; the state stays as it was until another refresh
                // is requested.
                isRefreshingState = false
                false
            })
        }
    }

    /**
     * While leaving, a connection only leads to shutdown. Otherwise old streams and relaying
     * streams are cleared before authenticating with the GSS token, the call's user token (empty
     * when there is none) and the device id.
     */
    override fun onGssClientConnected(): Boolean {
        if (isLeaving) {
            Timber.d(">>>>>>> onGssClientConnected we are aborting")
            shutdownGssClient()
        }
        else {
            Timber.d(">>>>>>> onGssClientConnected")
            mGssClient.closeAllStreams()
            telestrationCommunicator.clearAllRelayingStreams()
            authenticate(mGssSessionAuth.getGssToken(), sessionData?.userToken ?: "", deviceId)
        }
        return true
    }

    /************************************************************************************************/
    /* EVENT_CLIENT CALLBACKS                                                                       */
    /************************************************************************************************/
    override fun onScreenCaptured(image: Bitmap) {
        // The delegate is always called on the main thread, posted there when the capture arrives
        // on another thread.
        if(Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post {
                hlCallDelegate?.onScreenCaptured(image)
            }
        }
        else {
            hlCallDelegate?.onScreenCaptured(image)
        }

        // The capture also goes to the public chat when one exists, as JPEG with the bitmap's
        // pixel byte count as its size.
        gssChatManager.chatPublicId?.run {
            sendImageToChat(this, image, "image/jpeg", null, image.byteCount, PictureManager.getInstance().createScreenShotFileName(), null)
        }
    }

    override fun gssSessionAlertMessage(userId: String, sessionId: String, message: String, priority: Int): Boolean {
        EventBus.getDefault().post(GssSessionAlertEvent(message))
        return true
    }

    /**
     * gssReceptionRequested is called when a user in reception asks to join the call.
     * The active call is brought back to the front and the user is added to the reception room.
     * @param userId    Current user id
     * @param sessionId current session id
     * @param user      ReceptionUser object that contains the requesting user's details, such as the display name.
     */
    override fun gssReceptionRequested(userId: String, sessionId: String, user: ReceptionUser): Boolean {
        Timber.d("gssClientReceptionRequested for user ${user.getDisplayName()}")
        // The mini view, when there is one, returns to the active call so the host can see the
        // request.
        HLClient.miniViewHolder?.run {
            returnToActiveCall()
        }

        // The waiting user is added after the call is brought back to the front.
        receptionRoomManager.addReceptionUser(user)
        return true
    }

    /**
     * gssReceptionCancelled is called when a reception request is cancelled; the requester is
     * removed from the reception room.
     * @param userId    Is the id of the current user associated with this session id.
     * @param sessionId - the session id that this event corresponds to
     * @param requesterId    the requesting userId
     */
    override fun gssReceptionCancelled(userId: String, sessionId: String, requesterId: String): Boolean {
        Timber.d("gssReceptionCanceled: $requesterId")
        receptionRoomManager.removeReceptionUser(requesterId)
        return true
    }

    /**
     * Replaces the state and pushes its derived values into the mic and camera state machines,
     * photo mode, call quality, screen sharing, participant count and the zooming, flashlight and
     * captions managers; the setValue calls here need the main thread.
     */
    private fun setGssSessionState(gssSessionState: GssSessionState) {
        mGssSessionState = gssSessionState

        Maps.forEach(gssSessionState.stateParticipants) { participantId, participant ->
            Timber.d("stateParticipant %s: %s", participantId, participant)
        }

        // Call center mode disables the mic.
        micStateMachine.setMicDisabled(gssSessionState.callCenterModeEnabled)
        if (gssSessionState.callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            // Marks audio plus as used for the rest of the call once any state shows it.
            audioPlusHasBeenUsed = true
        }

        gssResourceManager.photoMode.value = gssSessionState.photoMode
        cameraStateMachine.setIsAudioPlusMode(gssSessionState.callQuality.status == HLCallQuality.Status.AUDIO_PLUS)
        callQuality.value = gssSessionState.callQuality

        val screenSharing = gssSessionState.screenSharing
        // Only an active share is applied; a state without sharing leaves the current screen
        // sharing value as it was.
        if (screenSharing.isScreenSharing) {
            onScreenSharingChanged(screenSharing.presenter ?: "", screenSharing)
        }

        participantCountManager.onParticipantCountNeedsUpdate(gssSessionState)
        zoomingStateManager.onGssSessionStateUpdated(gssSessionState)
        flashlightStateManager.onGssSessionStateUpdated(gssSessionState)
        liveCaptionsStateManager.onGssSessionStateUpdated(gssSessionState)
    }

    /**
     * The ready info and timeout base are stored at once, so isInCall is true immediately; the
     * rest of the setup waits for the organizer's branding. Two callbacks are added to the same
     * branding deferred, one for the call setup and one for the chats.
     */
    override fun gssSessionReady(
        userId: String?, sessionId: String?, participantId: String,
                     gssSessionReadyInfo: GssSessionReadyInfo,
        callId: String, timeoutBase: Int
    ): Boolean {
        Timber.d("gssSessionReady")

        hlVideoServiceManager.timeoutBase = timeoutBase
        mGssSessionReadyInfo = gssSessionReadyInfo

        val brandingForCall = getBrandingForCall()

        brandingForCall.addCallback { branding: Any? ->
            lastCallBranding = branding as? BrandingV421
            // callId is set only after branding, so exit and entered events before that have no
            // id.
            this.callId = callId
            HLClient.hlGaldrClient.invalidateRecentActiveSessions()

            // A leave or shutdown while branding was loading skips the setup.
            if (!isActive() || mGssSessionReadyInfo == null) {
                return@addCallback true
            }

            // The state is installed before the processor exists and before onCallReadyForVideo,
            // which looks in it for the local participant.
            setGssSessionState(gssSessionReadyInfo.getState())
            gssResourceManager.clearResourcesBeingDownloaded()

            // Built from the ready revision, so revision ordering continues from the state just
            // installed.
            gssStateChangeProcessor =
                GssStateChangeProcessor(this@HLGssVideoManager, gssSessionReadyInfo.getRevision().toInt())

            onCallReadyForVideo(gssSessionReadyInfo)

            // User is helper role do not turn on camera and set camera state to off
            if (localRoleType.value == RoleType.HELPER) {
                // Sends the camera-off status for the helper and turns the menu button off, so the
                // state machine does not turn it back on.
                turnOffCamera()
                cameraStateMachine.setCameraMenuButtonOn(false)
            }

            // A call the other side has already joined opens on the call screen, as its join would bring it back
            hlCallDelegate?.onCallReady(this.callId,
                sessionData?.isStartInMiniView == true && remoteParticipants.isEmpty())

            // Fetches the full state once; changes that arrived before the processor existed were
            // not applied, and onInvalidStateRefreshed picks them up.
            handleInvalidState()

            // Applied last, once the local participant is known, so the initial mic, camera and
            // audio-plus commands target it.
            sessionData?.let {
                applyInitialCallParameters(it)
            }

            true
        }

        brandingForCall.addCallback { branding: Any? ->
            chats.addCallback {
                // Chats are loaded only after branding, and the chat manager gets the messaging
                // flag from the current state.
                gssChatManager.onSessionStarted(it as List<Chat>, isMessagingEnabled)

                true
            }
            true
        }

        return true
    }

    /**
     * The mic is always set from the call's setting. The camera is only turned off when
     * auto-enable is off and never forced on, and audio plus is requested only when the call asks
     * for it.
     */
    private fun applyInitialCallParameters(hlcall: HLCall) {
        // Get the initial mic state and set it on the GssClient
        if (hlcall.autoEnableMicrophone) {
            updateMicOnCallStart(true)
        } else {
            updateMicOnCallStart(false)
        }

        if (!hlcall.autoEnableCamera) {
            userWantsCameraOff()
        }

        if (hlcall.autoEnableAudioPlusMode) {
            setCallQuality(HLCallQuality.Status.AUDIO_PLUS)
        }
    }

    /**
     * Called when a participant was rejected from the session. If the rejected participant is
     * this user, the call is left.
     *
     * @param whoThisMessageIsForId The id of the user this message is meant for.
     * @param sessionId The sessionId the message belongs to.
     * @param from  The network user who rejected the io.
     * @param rejectedReason The sever-provided reason for the rejection.
     * @param rejectedUserId The id of the user that was rejected
     * @param rejectedUserName The display name of the user that was rejected
     * @return True if this user was rejected for a reason other than removal by a host or cohost, false otherwise.
     */
    override fun gssParticipantRejected(
        whoThisMessageIsForId: String, sessionId: String, from: String?,
        rejectedReason: RejectedReason, rejectedUserId: String, rejectedUserName: String?
    ): Boolean {
        // Posted sticky for every rejection, so subscribers that register later still see it. The
        // return value is true only for the local user rejected for a reason other than host or
        // co-host removal.
        EventBus.getDefault().postSticky(ParticipantRejectedEvent(whoThisMessageIsForId, sessionId, from, rejectedReason, rejectedUserId, rejectedUserName))
        // Rejections of other participants are otherwise ignored and return false.
        if (whoThisMessageIsForId == rejectedUserId) {

            // When we get PARTICIPANT_REJECTED by host and cohost, its handle as host removing user from call.
            when (rejectedReason) {
                RejectedReason.REJECTED_BY_HOST_OR_COHOST -> {
                    Timber.d("ANDRSDK-418 Handle participant removed event")
                    // Removal by a host follows the GSS path, which also sends the exit event, and
                    // returns false.
                    leaveVideoSessionFromGss(CallEndReason.REMOVED_BY_HOST)
                }
                else -> {
                    Timber.d("andr-2061 gssParticipantRejected")
                    // Other rejections of the local user are reported as a failed call and left as
                    // RECEIVER_DECLINED, without an exit event.
                    hlCallDelegate?.onCallFailed(rejectedReason.toString())
                    leaveVideoSession(CallEndReason.RECEIVER_DECLINED)
                    return true
                }
            }
        }
        return false
    }

    /**
     * This is the 'call ended remotely' event - the video session is left with SESSION_ENDED.
     * @param userId The userId of the network user associated with the active io
     * @param sessionId The sessionId of the active io
     * @param reason The remotely-provided reason for ending the io.
     * @return Always false.
     */
    override fun gssSessionVideoEnded(userId: String, sessionId: String, reason: String): Boolean {
        // Ends through the GSS path, which sends the exit event and posts CallFinishedEvent.
        leaveVideoSessionFromGss(CallEndReason.SESSION_ENDED)
        return false
    }

    /**
     * The base shutdown runs first, then each manager's onSessionEnded. This can run on the leave
     * Timer's thread, so the main-thread-only LiveData observer removals and the ViewModel clear
     * are posted to the main looper.
     */
    public override fun shutdownGssClient() {
        Timber.d("shutdownGssClient")
        super.shutdownGssClient()
        gssResourceManager.onSessionEnded()
        hlVideoServiceManager.onSessionEnded()
        resetPhotoTransformMatrix(false)
        telestrationCommunicator.onSessionEnded()
        lockManager.onSessionEnded()
        lockManagerQKO.onSessionEnded()
        streamSubscriberManager.onSessionEnded()
        receptionRoomManager.onSessionEnded()

        // LiveData.removeObserver must run on the main thread; posting lets this shutdown start
        // from any thread.
        Handler(Looper.getMainLooper()).post {
            cameraStateMachine.shouldBeSendingFramesThroughVideoService.removeObserver(
                shouldBeSendingFramesObserver
            )
            cameraStateMachine.shouldGssCameraBeOn.removeObserver(shouldGssCameraBeOn)
            micStateMachine.shouldMicBeOn.removeObserver(shouldMicBeOn)
            participantCountManager.sessionTimerExpired.removeObserver(sessionTimeExpiredObserver)
        }
        cameraStateMachine.onSessionEnded()
        micStateMachine.onSessionEnded()
        gssChatManager.onSessionEnded()
        participantCountManager.onSessionEnded()
        screenCaptureManager.onSessionEnded()
        zoomingStateManager.onSessionEnded()
        flashlightStateManager.onSessionEnded()
        liveCaptionsStateManager.onSessionEnded()
        // postValue, because this may not run on the main thread.
        _screenSharingState.postValue(ScreenSharing(false, null))

        // Reset session-scoped values
        organizer = null
        audioPlusHasBeenUsed = false

        // Clear the context
        context = null
        // Turns the screen sharing letterbox off for the next call.
        onLetterboxStateChanged(false)
        Handler(Looper.getMainLooper()).post {
            // Clear ViewModels
            viewModelStore.clear()
        }
    }

    ///////////////////////////////////////////////////////////////
    // Telestration Communicator - Delegates
    ///////////////////////////////////////////////////////////////

    override fun gssStreamClosed(
        userId: String,
        sessionId: String,
        participantId: String,
        streamId: String
    ): Boolean {
        // Stream open, request and message callbacks all go to the telestration communicator,
        // whose answer is returned as is.
        return telestrationCommunicator.gssStreamClosed(
            userId,
            sessionId,
            participantId,
            streamId
        )
    }

    override fun gssStreamRequested(
        userId: String,
        sessionId: String,
        participantId: String,
        streamId: String
    ): Boolean {
        return telestrationCommunicator.gssStreamRequested(
            userId,
            sessionId,
            participantId,
            streamId
        )
    }

    override fun gssStreamMessage(
        streamId: String,
        purpose: String,
        version: Int?,
        params: Array<Any?>,
        payload: InputStream
    ): Boolean {
        return telestrationCommunicator.gssStreamMessage(
            streamId, purpose, version, params,
            payload
        )
    }

    ///////////////////////////////////////////////////////////////
    // Chats Manager - Delegates
    ///////////////////////////////////////////////////////////////

    override fun gssChatMessageReceived(
        userId: String,
        sessionId: String,
        chatId: String,
        message: ChatMessage
    ): Boolean {
        // Each chat callback forwards to the chat manager and reports handled; new messages and
        // chats also get the current messaging flag.
        gssChatManager.gssChatMessageReceived(chatId, message, isMessagingEnabled)
        return true
    }

    override fun gssChatCreated(userId: String, sessionId: String, chat: Chat): Boolean {
        gssChatManager.gssChatCreated(userId, sessionId, chat, isMessagingEnabled)
        return true
    }

    override fun gssChatRemoved(userId: String?, sessionId: String?, chatId: String): Boolean {
        gssChatManager.gssChatRemoved(userId, sessionId, chatId)
        return true
    }

    override fun gssChatUsersAdded(
        userId: String,
        sessionId: String,
        chatId: String,
        userIds: Array<String>
    ): Boolean {
        gssChatManager.gssChatUsersAdded(userId, sessionId, chatId, userIds)
        return true
    }

    override fun gssChatUsersRemoved(
        userId: String,
        sessionId: String,
        chatId: String,
        userIds: Array<String>
    ): Boolean {
        gssChatManager.gssChatUsersRemoved(userId, sessionId, chatId, userIds)
        return true
    }

    /**
     * The chat ids and message flows come from the chat manager.
     */
    override val publicChatId: String?
        get() = gssChatManager.chatPublicId

    override val publicChatMessages: Flow<List<ChatMessage>>
        get() = gssChatManager.chatPublicMessages

    override val aiChatId: String? get() = gssChatManager.chatAiId

    override val aiChatMessages: Flow<List<ChatMessage>>
        get() = gssChatManager.chatAiMessages

    fun getPublicChatUnseenMessageCount(): Flow<Int> =
        gssChatManager.chatPublicUnseenMessageCount

    fun getAiChatUnseenMessageCount(): Flow<Int> =
        gssChatManager.chatAiUnseenMessageCount

    fun getAiBotParticipantName(): Flow<String?> =
        gssChatManager.aiBotParticipantName

    override fun updateLastSeenMessageTimestamp(chatId: String, timestamp: Double) {
        gssChatManager.updateLastSeenMessageTimestamp(chatId, timestamp)
    }

    ///////////////////////////////////////////////////////////////
    // End delegates
    ///////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Generic Delegates
    ///////////////////////////////////////////////////////////////

    override fun gssHostChanged(
        userId: String,
        sessionId: String,
        hostId: String?
    ): Boolean {
        // Stores the new host, which may be null, and lets subscribers refresh their participant
        // lists.
        this.hostId = hostId
        fireEvent(ParticipantUpdatedEvent(), false)
        return true
    }

    ///////////////////////////////////////////////////////////////
    // End delegates
    ///////////////////////////////////////////////////////////////

    fun muteParticipant(participantId: String): Deferred {

        // The success block passes the result on unchanged and the error block rethrows, so the
        // outcome is left to whoever holds the returned Deferred.
        val deferred: Deferred =
            mGssClient.participantMute(mParticipantToken, participantId)

        deferred.addBlocks({ it }) { throw it }
        return deferred
    }

    /**
     * Stores the result's string form as the host id; errors are rethrown.
     */
    private fun getSessionHostId() {
        mGssClient.getSessionHostId(mParticipantToken)
            .addBlocks(
                {
                    hostId = it.toString()
                    it
                },
                { throw it }
            )
    }

    /**
     * The co-host, remove, screen sharing and last-live-source requests all return the client's
     * Deferred with the same pass-through blocks.
     */
    fun setParticipantCoHost(
        participantId: String,
        isCoHost: Boolean
    ): Deferred {

        val deferred: Deferred = mGssClient
            .participantSetCoHost(
                mParticipantToken,
                participantId, isCoHost
            )

        deferred.addBlocks({ it }) { throw it }

        return deferred
    }

    fun removeParticipant(participantId: String): Deferred {

        val deferred: Deferred =
            mGssClient.participantRemove(
                mParticipantToken,
                participantId
            )

        deferred.addBlocks({ it }) { throw it }
        return deferred
    }

    fun screenSharingStart(): Deferred {

        val deferred: Deferred = mGssClient
            .screenSharingStart(mParticipantToken)

        deferred.addBlocks({ it }) { throw it }
        return deferred
    }

    fun screenSharingStop(): Deferred {

        val deferred: Deferred = mGssClient
            .screenSharingStop(mParticipantToken)

        deferred.addBlocks({ it }) { throw it }
        return deferred
    }

    fun backToLastLiveSource(): Deferred {

        val deferred: Deferred = mGssClient
            .backToLastLiveSource(mParticipantToken)

        deferred.addBlocks({ it }) { throw it }

        return deferred
    }

    fun getIndexOfParticipant(participant: StateParticipant): Int {
        // The index in the sorted participants list, or -1 when the participant isn't in it or the
        // client isn't active.
        return participants.indexOf(participant)
    }

    /**
     * False for null. Doc sharing hides every camera except the helper's in markup mode, photo
     * mode hides every camera but the helper's, and otherwise the participant's own flag decides;
     * for example, a receiver in photo mode gets false even with the camera on.
     */
    fun isStateParticipantCameraOn(participant: StateParticipant?): Boolean {
        return participant?.let {
            val isDocShare = isDocSharing() && !(inMarkupMode() && participant.participantId == getHelperId())
            val isGssPhotoMode = isPhotoMode() && !(participant.participantId == getHelperId())
            if (isDocShare || isGssPhotoMode) {
                return false
            }

            participant.isCameraOn
        } ?: run {
            false
        }
    }

    /**
     * Face-to-face counts as a live stream whatever the mode; other roles need both photo mode and
     * doc sharing off.
     */
    private fun isTaskFieldLiveStream(localRoleType: RoleType?): Boolean {
        return localRoleType == RoleType.FACE_TO_FACE || !isPhotoMode() && !isDocSharing()
    }

    private fun updateIsContentBeingShared() {
        isContentBeingShared.value = isContentBeingShared()
    }

    /**
     * Renamed for the JVM because the isContentBeingShared property's getter would otherwise have
     * the same name and signature.
     */
    @JvmName("checkContentBeingShared")
    fun isContentBeingShared(): Boolean {
        // Cases: no state or face-to-face gives false; photo, doc sharing or screen sharing gives
        // true; otherwise the receiver's camera decides, except on audio-plus calls.
        val state = mGssSessionState ?: return false
        if (localRoleType.value == RoleType.FACE_TO_FACE) {
            return false
        }
        if (isPhotoMode() || isDocSharing() || isScreenShareMode()) {
            return true
        }
        // Without shared content, only the receiver's live camera counts, and not on audio-only calls
        if (state.callQuality?.status == HLCallQuality.Status.AUDIO_PLUS) {
            return false
        }
        return state.isParticipantCameraOn(getReceiverId())
    }

    fun isParticipantCameraOn(participantId: String?): Boolean {
        // A null id is false; an unknown id gives whatever participant getParticipantFromId
        // returns, or false when it returns null.
        if (participantId == null) {
            return false
        }

        val participant = getParticipantFromId(participantId)
        return participant?.isCameraOn ?: false
    }

    fun documentEnter(pageCount: Int): Deferred {
        return gssResourceManager.documentEnter(pageCount)
    }

    fun documentUploadPage(pageNumber: Int, image: Bitmap?): Deferred {
        return gssResourceManager.documentUploadPage(
            pageNumber,
            image
        )
    }

    fun documentSetMarkupMode(pageNumber: Int, image: Bitmap): Deferred {
        return gssResourceManager.documentSetMarkupMode(mGssSessionState, pageNumber, image)
    }

    fun documentSetNavigationMode(): Deferred {
        return gssResourceManager.documentSetNavigationMode()
    }

    fun documentExit(): Deferred {
        return gssResourceManager.documentExit()
    }

    /**
     * Lock sessions are pushed first, and the undo is sent only from the lock's callback, after
     * those sessions are released.
     */
    fun telestrationUndo() {
        Timber.d("andr-1348 telestrationUndo")

        val lock: Deferred

        // Activate a lock on the Telestrations that can be undone
        lock = lockManager.pushTelestrationLockSessions()

        // After the lock is released, we can send the undo message
        lock.addCallback {
            mGssClient.telestrationUndo(mParticipantToken)
        }
        lock.addBlocks({
            Timber.d("andr-1348 telestration was undone")
            true
        }, { exception ->
            Timber.e("Error undoing telestration")
            false
        })
    }

    /**
     * Returns without a client; otherwise sends the clear and logs the result.
     */
    fun telestrationClearAll() {
        Timber.d("andr-1390 telestrationClearAll")
        if (mGssClient == null) {
            return
        }
        mGssClient.telestrationClearAll(mParticipantToken)
            .addBlocks({
                Timber.d("andr-1390 telestration cleared")
                true
            }, { exception ->
                Timber.e("Error clearing all telestrations")
                false
            })
    }

    /**
     * Returns null without a client. A successful result replaces organizer, which drives
     * isLocalParticipantOrganizer and getRecordingPolicy.
     */
    fun getRecordingSettings(): Deferred? {
        if (mGssClient == null) {
            return null
        }

        val deferred = mGssClient.getRecordingSettings(mParticipantToken)
        deferred.addBlocks({
            organizer = it as Organizer?
            it
        }, { exception ->
            Timber.e("Error getting recording settings")
            false
        })
        return deferred
    }

    /**
     * Like getRecordingSettings, stores the organizer from the reply; errors are only logged.
     */
    fun setRecordingSettings(enabled: Boolean) {
        if (mGssClient == null) {
            return
        }

        mGssClient.setRecordingSettings(mParticipantToken, enabled)
            .addBlocks(
                {
                    organizer = it as Organizer?
                    true
                },
                { exception ->
                    Timber.e("Error setting recording settings")
                    false
                })
    }

    /**
     * Fetches the organizer id and then that organizer's branding, which sets the in-call accent
     * color. A failure to parse the id or start the request is caught and turned into a block that
     * gives true, and branding errors give true, so gssSessionReady's setup still runs.
     */
    private fun getBrandingForCall(): Deferred {
        var deferred: Deferred
        if (mGssClient == null || "full".equals("light", ignoreCase = true)) {
            deferred = mGssClient.runBlock { true }
        } else {
            deferred = mGssClient.getSessionOrganizerId(mParticipantToken)
            deferred.addBlocks({
                try {
                    val organizerId = it.toString()
                    // toInt throws for a non-numeric id, which the catch below handles.
                    val deferred =
                        HLClient.hlGaldrClient.getUserBranding(organizerId.toInt())

                    deferred.addBlocks(
                        Callback<BrandingV421> { result ->
                            ThemeManager.getInstance()
                                .inCallColor = result.accentColor
                            result
                        },
                        { exception ->
                            Timber.e(
                                exception,
                                "error getting user branding"
                            )
                            true
                        })
                    deferred
                } catch (e: Exception) {
                    Timber.e(e, "error getting organizer ID or branding")
                    mGssClient.runBlock { true }
                }
            },
                { exception ->
                    Timber.e("Error getting organizer id")
                    false
                })
        }
        return deferred
    }

    /**
     * Asks the session to give [participantId] the [role].
     *
     * @return Deferred of the state update, or a failed one when there is no session state.
     */
    fun changeToRole(role: RoleType, participantId: String, mode: String = ""): Deferred {
        // Without session state this gives a failed Deferred instead of sending anything.
        val deferred = mGssSessionState?.let { state ->
            updateState(
                state.buildUpdateRoleCommand(role, participantId, mode)

            )
        } ?: mGssClient.raiseError(NullPointerException("GssSessionState is null"))

        return deferred as Deferred
    }

    fun freezeField(frozen: Boolean): Deferred {
        return gssResourceManager.freezeField(frozen)
    }

    /**
     * Sends the current AR projection and pose as photo AR metadata; nothing is sent without
     * metadata, without state, or when the schema gives no command.
     */
    fun updatePhotoArMetaData() {
        arMetaData?.let { metaData ->
            mGssSessionState?.let { state ->
                val command = state.buildUpdatePhotoArMetaDataCommand(
                    PhotoArMetaData(
                        metaData.projectionMatrix,
                        metaData.poseMatrix,
                        false,
                        false
                    )
                )
                command?.let { updateState(it) }
            }
        }
    }

    /**
     * Sends only a real change: with usePhotoState 0, a request for 2 is sent and failures are
     * logged, while asking for the value the state already has, or having no state, gives a failed
     * Deferred.
     */
    fun updateUsePhotoState(state: Int): com.renvevex.libballyhooj.deferred.Deferred {
        Timber.d("updateUsePhotoState from ${mGssSessionState?.usePhotoState ?: 0} to $state")
        mGssSessionState?.let { gssSessionState ->
            return if (gssSessionState.usePhotoState != state) {
                updateState(gssSessionState.buildUpdateUsePhotoCommand(state)).apply {
                    addErrback {
                        Timber.e(it, "error updating state to %s", state)

                        it
                    }
                }
            } else {
                mGssClient.raiseError(IllegalStateException("Invalid transition!"))
            }
        }
        return mGssClient.raiseError(IllegalStateException("Invalid transition!"))
    }

    /**
     * Without session state this gives a failed Deferred.
     */
    fun updateUsePhotoUri(resourceId: String): com.renvevex.libballyhooj.deferred.Deferred {
        Timber.d("updateUsePhotoUri: $resourceId")
        mGssSessionState?.let { gssSessionState ->
            return updateState(gssSessionState.buildUpdatePhotoUriCommand(resourceId))
        }
        return mGssClient.raiseError(IllegalStateException("GssSessionState is null"))
    }

    fun exitPhotoMode() {
        gssResourceManager.exitPhotoMode()
    }

    /**
     * The user-facing camera and mic calls only move the menu buttons; the state machines then
     * decide, and the observers send the commands.
     */
    fun userWantsCameraOff() {
        cameraStateMachine.setCameraMenuButtonOn(false)
    }

    fun userWantsMicOff() {
        micStateMachine.setMicMenuButtonOn(false)
    }

    fun userWantsCameraOn() {
        cameraStateMachine.setCameraMenuButtonOn(true)
    }

    fun userWantsMicOn() {
        micStateMachine.setMicMenuButtonOn(true)
    }

    private fun updateMicOnCallStart(enable: Boolean) {
        // Sets the start-of-call mic button through the two-argument form, unlike userWantsMicOn.
        micStateMachine.setMicMenuButtonOn(enable, false)
    }

    /**
     * Flips based on the state machine's decision, not on the session's flag for the local
     * participant.
     */
    fun userToggledCamera() {
        cameraStateMachine.setCameraMenuButtonOn(!isLocalCameraOn)
    }

    fun userToggledMic() {
        micStateMachine.setMicMenuButtonOn(!isLocalMicOn)
    }

    private fun participantTurnedMicOff() {
        micStateMachine.setMicMenuButtonOn(false)
    }

    /**
     * Does nothing until both the local participant and the session state exist; errors are only
     * logged.
     */
    private fun turnOffCamera() {
        cachedLocalParticipant?.let {
            mGssSessionState?.let { gssSessionState ->
                updateState(gssSessionState.buildUpdateCameraStatusCommand(it.getParticipantId(), false))
                    .addErrback { exception ->
                        Timber.e(exception, "Error turning off camera")
                        false
                    }
            }
        }
    }

    /**
     * With no session state the command is null, so updateState gives a failed Deferred and the
     * errback logs it.
     */
    private fun turnOnCamera() {
        cachedLocalParticipant?.let {
            updateState(mGssSessionState?.buildUpdateCameraStatusCommand(it.getParticipantId(), true)).addErrback {
                Timber.e(it, "Error turning on camera")
                false
            }
        }
    }

    fun setVideoEffect(effect: Int): Deferred {
        // These setters build from the local participant's id; with no state the command is null
        // and updateState gives a failed Deferred.
        return updateState(mGssSessionState?.buildUpdateVideoEffectCommand(localParticipant.getParticipantId(), effect))
    }

    fun setMirrorX(): Deferred {
        return updateState(mGssSessionState?.buildUpdateMirrorXCommand(localParticipant.getParticipantId(), true))
    }

    /**
     * Local audio changes first, whatever GSS does; isMicMuted follows, and only then is the mic
     * state sent, or just logged while the local participant is unknown.
     */
    fun setMicOn(micOn: Boolean): Deferred {
        videoStreamService?.let {
            if (micOn) {
                it.unmuteAudio()
            } else {
                it.muteAudio()
            }
        }
        isMicMuted.value = !micOn
        return if (cachedLocalParticipant == null) {
            runBlock {
                Timber.e("Can't update our participant model because it is null")
                true
            }
        } else {
            updateState(mGssSessionState?.buildUpdateMicOnCommand(localParticipant.getParticipantId(), micOn))
        }
    }

    fun setMirrorY(isMirrorY: Boolean) {
        updateState(mGssSessionState?.buildUpdateMirrorYCommand(localParticipant.getParticipantId(), isMirrorY))
    }

    fun setCameraType(cameraType: CameraType): Deferred {
        Timber.d("andr-1775 setCameraType: %s", cameraType)
        return updateState(mGssSessionState?.buildUpdateCameraTypeCommand(localParticipant.getParticipantId(), cameraType.toString()))
    }

    fun setCallQuality(callQualityStatus: HLCallQuality.Status): Deferred {
        Timber.d("ANDRSDK-742 setCallQuality")
        // Sends the status's ordinal, so the server side depends on the order of
        // HLCallQuality.Status.
        val updateCommand = mGssSessionState?.buildUpdateCallQualityCommand(localParticipant.getParticipantId(), callQualityStatus.ordinal)
        return updateState(updateCommand).apply {
            addBlocks(
                { result ->
                    Timber.d("ANDRSDK-742 callback for setCallQuality: %s", result)
                    result
                },
                {
                    Timber.e(it, "ANDRSDK-742 errback for setCallQuality")
                    it
                }
            )
        }
    }

    /**
     * The cached local participant gets the new window at once, before the command is confirmed;
     * the pan-zoom holder is then told the screen size.
     */
    fun updateViewWindow(width: Int, height: Int) {
        val viewWindow = floatArrayOf(width.toFloat(), height.toFloat())
        Timber.d("updating view window to ${width}x$height on schema ${getSchema()}")
        cachedLocalParticipant?.setViewWindow(viewWindow)
        updateState(mGssSessionState?.buildUpdateViewWindowCommand(localParticipant.getParticipantId(), width.toFloat(), height.toFloat()))
        onScreenSizeChanged(width, height)
    }

    /**
     * No request when the matrix equals the state's; contentEquals with a null state matrix is
     * false, so a request is sent then.
     */
    fun updatePhotoTransformMatrix(matrix: FloatArray): Deferred {
        // Kept so the errback can put the holder back to the matrix it had when this update was
        // sent.
        val prevMatrix = photoTransformationMatrix
        if (matrix.contentEquals(mGssSessionState?.photoTransformationMatrix)) {
            return runBlock { true }
        }
        val updateState =
            updateState(mGssSessionState?.buildUpdatePhotoTransformMatrixCommand(matrix))
        updateState!!.addCallback { result: Any? ->
            Timber.d("andr-1419 successful matrix update")
            result
        }
        // On failure, restore the previous matrix and drop any held locks
        updateState.addErrback { throwable: Throwable? ->
            Timber.e(throwable, "andrsdk-342 error updating photo transform matrix.")
            photoTransformationMatrix = prevMatrix
            // An invalid state change means another participant holds the pan-zoom lock, so a
            // PhotoLockDeniedEvent is posted for the local participant before the locks are
            // dropped.
            if (BallyhooExceptionDB.getErrorCode(throwable) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
                EventBus.getDefault().post(
                    PhotoLockDeniedEvent(cachedLocalParticipant, PhotoLockType.PAN_ZOOM)
                )
            }
            lockManager.invalidateLockSessions(true)
            false
        }
        return updateState
    }

    /**
     * Uses an empty id while the local participant is unknown; with no state, a block that logs
     * and gives false is returned.
     */
    fun updateIsArCapable(isArCapable: Boolean): com.renvevex.libballyhooj.deferred.Deferred {
        val participantId = cachedLocalParticipant?.getParticipantId() ?: ""
        val updateCommand = mGssSessionState?.buildUpdateArCapableCommand(participantId, isArCapable)
        if (updateCommand != null) {
            return updateState(updateCommand)
        }
        return runBlock {
            Timber.w("unexpected null state")
            false
        }
    }

    /**
     * With no state nothing is sent.
     */
    private fun setOpenTokStreamId(streamId: String) {
        Timber.d("andr-880 setOpenTokStreamId: $streamId for ${localParticipant.getParticipantId()}")
        mGssSessionState?.run {
            updateState(
                buildUpdateOpenTokStreamIdCommand(
                    localParticipant.getParticipantId(), streamId
                )
            )
        }
    }

    /**
     * Mirror X is set first, and the stream id is sent only once that succeeds; an error is
     * rethrown so the chain fails.
     */
    override fun onOpenTokStreamCreated(streamId: String) {
        setMirrorX().addBlocks(
            {
                streamId?.let { setOpenTokStreamId(it) }
                it
            },
            {
                Timber.e(it, "error setting stream ID when calling onStreamCreated")
                throw (it ?: IllegalStateException("error setting stream ID when calling onStreamCreated"))
            }
        )
    }

    override fun onOpenTokStreamReceived(hlStream: HLStream) {
        Timber.d("andrsdk-410 onStreamReceived")
        // An empty stream id fires no event and is not passed to the subscriber manager.
        if (!TextUtils.isEmpty(hlStream.streamId)) {
            fireEvent(ParticipantStreamReceivedEvent(), false)
            streamSubscriberManager.onStreamReceived(hlStream.streamId)
        }
        // Every role but face-to-face switches to the custom renderer, even when the stream id was
        // empty.
        if (localRoleType.value != RoleType.FACE_TO_FACE) {
            switchToCustomRenderer()
        }
    }

    /**
     * Sends the establish time for the local participant and marks the video session ready as soon
     * as the request is sent; with no state it gives a failed Deferred and leaves the flag as it
     * was.
     */
    override fun onOpenTokVideoEstablished(time: Int): Deferred {
        return mGssSessionState?.run {
            updateState(
                buildUpdateVideoEstablishedTimeCommand(
                    localParticipant.getParticipantId(), time
                )
            )!!.apply {
                addBlocks(
                    {
                        Timber.d("ANDRSDK-863 success %s", it)
                        it
                    },
                    {
                        Timber.e(it, "ANDRSDK-863 error")
                        it
                    }
                )
            }.also {
                _videoSessionReady.value = true
            }
        } ?: mGssClient.raiseError(IllegalStateException("gss session state is null"))
    }

    override fun shouldPublishOpenTokCaptions(): Boolean {
        return liveCaptionsStateManager.shouldPublishLiveCaptions.value
    }

    /**
     * A null command, which the state's builders return when the schema lacks the command, gives a
     * failed Deferred without contacting the server.
     */
    override fun updateState(command: GssStateCommand?): com.renvevex.libballyhooj.deferred.Deferred {
        Timber.d("ANDRSDK-947 updateState: %s", command)
        return if (command != null) {
            mGssClient.updateState(mParticipantToken, command).apply {
                // An invalid session cannot recover, so the call is ended
                addErrback {
                    // An invalid session cannot be used for more commands, so endCall ends the
                    // call as an OpenTok error.
                    if (BallyhooExceptionDB.isInvalidSessionException(it)) {
                        Timber.e(it, "ANDRSDK-863 ending call due to error 301")
                        endCall(CallEndReason.UNKNOWN.toString())
                    }
                    it
                }
            }
        } else {
            mGssClient
                .raiseError(IllegalStateException("Trying to send null command. Probably because this schema does not support the command"))
        }
    }

    fun runBlock(basicBlock: BasicBlock<*>): Deferred {
        return mGssClient.runBlock(basicBlock)
    }

    fun updateBatchState(commands: List<GssStateCommand>): com.renvevex.libballyhooj.deferred.Deferred {
        return mGssClient.updateBatchState(mParticipantToken, commands)
    }

    /**
     * Null without state. Each participant gives one entry per role, so someone who is both helper
     * and receiver appears twice, and thisParticipant ends up as the local participant's last
     * entry; the camera counts as accessible in photo mode and doc sharing.
     */
    fun getStateRenderData(): StateRenderData? {
        mGssSessionState ?: return null
        var thisParticipant: StateRenderData.RenderParticipant? = null
        val participants = mutableListOf<StateRenderData.RenderParticipant>()
        val thisParticipantId = localParticipant.getParticipantId()
        for (p in this.participants) {
            val roleTypes = getParticipantRoleType(p)
            for (role in roleTypes) {
                val renderParticipant = StateRenderData.RenderParticipant(
                    role = role,
                    id = p.participantId,
                    streamId = p.openTokStreamId,
                    shouldShowStream = getShouldShowStream(p, role),
                    isMirrorX = p.isMirrorX,
                    isMirrorY = p.isMirrorY,
                    videoEffect = p.videoEffect!!
                )
                if (p.participantId == thisParticipantId) {
                    thisParticipant = renderParticipant
                }
                participants.add(renderParticipant)
            }
        }
        val camAccessible = (isPhotoMode() || isDocSharing())
        return StateRenderData(thisParticipant, participants, camAccessible)
    }

    /**
     * In local face-to-face every participant is FACE_TO_FACE. Otherwise, a participant who is
     * both helper and receiver gets [HELPER, RECEIVER], a helper or receiver gets that role, and
     * anyone else is OBSERVER.
     */
    private fun getParticipantRoleType(participant: StateParticipant): MutableList<RoleType> {
        val roleList = arrayListOf<RoleType>()
        when {
            localRoleType.value === RoleType.FACE_TO_FACE -> roleList.add(RoleType.FACE_TO_FACE)
            getHelperId() == participant.getParticipantId()
                    && getReceiverId() == participant.getParticipantId() -> {
                roleList.add(RoleType.HELPER)
                roleList.add(RoleType.RECEIVER)
            }
            getHelperId() == participant.getParticipantId() ->
                roleList.add(RoleType.HELPER)
            getReceiverId() == participant.getParticipantId() ->
                roleList.add(RoleType.RECEIVER)
            else -> roleList.add(RoleType.OBSERVER)
        }
        return roleList
    }

    /**
     * A stream shows when the camera is on, a stream id exists and the participant isn't the AI
     * bot; doc sharing hides it unless it's the helper in markup mode.
     */
    private fun getShouldShowStream(participant: StateParticipant, roleType: RoleType): Boolean {
        var shouldShowStream =
            participant.isCameraOn() && !participant.getOpenTokStreamId().isNullOrEmpty() && participant.getParticipantId() != gssChatManager.aiBotParticipantId
        if (isDocSharing() && !(inMarkupMode() && roleType == RoleType.HELPER)) {
            shouldShowStream = false
        }
        val value = screenSharingState.value
        val isScreenSharing = value != null && value.isScreenSharing

        // The active screen-sharing presenter is always shown
        if (!shouldShowStream && isScreenSharing && participant.getParticipantId() == screenSharingState.value?.presenter) {
            shouldShowStream = true
        }
        return shouldShowStream

    }

    // region Resource Management

    fun uploadResource(mimeType: String, description: String, inputStream: InputStream): Deferred {
        return mGssClient.uploadResource(mParticipantToken, mimeType, description, inputStream)
    }

    /**
     * After the bitmap upload gives a resource id, an overlay telestration with the uid, pose and
     * mime type is queued as an ADD in the QKO lock session for that uid, and an analytics event
     * is fired.
     */
    fun uploadResourceForQKO(uid: String, pose: FloatArray, image: Bitmap, mimeType: String): Deferred {
        val deferred = gssResourceManager.uploadBitmapResource("QKO", image, mimeType)
        deferred.addCallback(Callback<String?> { resourceId ->
            val command = TelestrationCommandGenerator.createTelestration(
                TelestrationType.OVERLAY_IMAGES,
                uid,
                ParamsBase.getResourceUriFromResourceId(resourceId!!),
                pose.toTypedArray(),
                mimeType
            )
            lockManagerQKO.getLockSession(uid).addChange(command, TelestrationQueue.OperationType.ADD)
            fireEvent(AnalyticsEvent("knowledge_overlay_added"), false)
            true
        })
        return deferred
    }

    fun deleteQKO(uid: String): Deferred {
        // Sends the delete directly through updateState, without a QKO lock session.
        val deferred = updateState(TelestrationCommandGenerator.deleteTelestration(TelestrationType.OVERLAY_IMAGES, uid))
        deferred.addBlocks({ result ->
                Timber.d("result is $result")
            },
                { err ->
                    Timber.e(err, "error deleting telestration")
                }
            )
        return deferred
    }

    /**
     * Kotlin evaluates arguments first, so the GHoP photo mode update is requested when this is
     * called, before the upload starts.
     */
    fun uploadResourceForGHoP(description: String, image: Bitmap): Deferred {
        return gssResourceManager.uploadBitmapResource(
                description, image, "image/jpeg", gssResourceManager.updateUsePhotoMode(PhotoMode.PHOTO_MODE_GHOP),
                UploadResourceForGHoPCallback)
    }

    fun setPhotoUriForGHoP(resourceId: String): Deferred {
        return gssResourceManager.setPhotoUriForGHoP(resourceId)
    }

    private fun uploadResourceForChat(description: String, bitmap: Bitmap?, resourceData: Uri, resourceSize: Int, resourceType: String): Deferred {
        return gssResourceManager.uploadResourceForChat(description, bitmap, resourceData, resourceSize, resourceType)
    }

    private fun generateThumbnailForResource(resource: Bitmap?, resourceData: Uri, resourceType: String): Deferred {
        return gssResourceManager.generateThumbnailForResource(resource, resourceData, resourceType)
    }

    /**
     * The use-photo state change is requested before the upload starts, without waiting for it to
     * finish.
     */
    fun uploadResourceForFreeze(description: String, image: Bitmap): Deferred {
        updateUsePhotoState(2)
        return gssResourceManager.uploadBitmapResource(
            description, image, "image/jpeg", onResourceIdGenerated = UploadResourceForFreezeCallback)
    }

    /**
     * A successful listing replaces the resource manager's resources; errors are logged and
     * rethrown.
     */
    fun getResources(): Deferred {
        val resources = mGssClient.getResources(mParticipantToken)
        resources.addBlocks({ result ->
            gssResourceManager.resources = result as List<Resource>
            result
        }, { t: Throwable ->
            Timber.e(t, "error listing resources")
            throw t as Exception
        })
        return resources
    }

    //endregion

    // region PanZoom functions

    fun resetPhotoTransformMatrix(sendMessage: Boolean) {
        // When sending in photo or doc sharing, the initial matrix goes through the pan-zoom lock
        // session, and with no lock session the method returns without changing the local matrix;
        // otherwise the local matrix is simply reset.
        if ((isPhotoMode() || isDocSharing()) && sendMessage) {
            lockManager.panZoomLockSession?.apply {
                addChange(GssStateCommand(null, null, initialTransformMatrix), null)
                complete()
            } ?: return
        }
        photoTransformationMatrix = initialTransformMatrix
    }

    /*
        Returns the view window size for photo/doc-sharing at the given height
     */
    fun getPhotoViewWindowSize(height: Float): RectF {
        // Example: with a ratio of 0.5625 and a height of 600, the window is 337.5 by 600.
        val f = photoViewWindowAspectRatio
        return RectF(0f, 0f, height * f, height)
    }

    /**
     * Both upgrade checks are false while the local participant has no id.
     */
    fun shouldShowOtherUserNeedsUpgradeMessage(): Boolean {
        val selfId = localParticipant.participantId
        return if (TextUtils.isEmpty(selfId)) {
            false
        } else mGssSessionState?.shouldShowOtherUserNeedsUpgradeMessage(selfId!!) == true
    }

    fun shouldShowCurrentUserNeedsUpgradeMessage(): Boolean {
        val selfId = localParticipant.participantId
        return if (TextUtils.isEmpty(selfId)) {
            false
        } else mGssSessionState?.shouldShowCurrentUserNeedsUpgradeMessage(selfId!!) == true
    }

    //region Reception Management

    fun allowReceptionUser(userId: String): Deferred {
        // The request is marked handled at once, without waiting for the server's answer.
        val deferred = mGssClient.receptionAccept(mParticipantToken, userId)
        receptionRoomManager.onReceptionRequestHandled(userId)
        return deferred
    }

    fun denyReceptionUser(userId: String): Deferred {
        val deferred = mGssClient.receptionReject(mParticipantToken, userId)
        receptionRoomManager.onReceptionRequestHandled(userId)
        return deferred
    }

    /**
     * A successful reply replaces the reception room list; errors are only logged.
     */
    fun checkReceptionList(): Deferred {
        val receptionList = getReceptionList()
        receptionList.addBlocks(Callback<Array<ReceptionUser>?> { res ->
                receptionRoomManager.updateReceptionRoomList(res!!)
                true
            }, { err: Throwable? ->
                Timber.e(err, "Error getting reception list.")
                false
            })
        return receptionList
    }

    private fun getReceptionList(): Deferred {
        return mGssClient.receptionList(mParticipantToken)
    }

    //endregion

    // region Session state helper methods

    fun getReceiverId(): String {
        // The helper, receiver and observer ids are empty strings without state, so comparing them
        // with a real participant id gives false.
        return mGssSessionState?.receiverId ?: ""
    }

    fun getHelperId(): String {
        return mGssSessionState?.helperId ?: ""
    }

    fun getObserverId(): String {
        return mGssSessionState?.observerId ?: ""
    }

    /**
     * Without state this returns an empty participant, not null; with state, an exact key match
     * comes first, then the prefix match below, and null when neither matches.
     */
    override fun getParticipantFromId(participantId: String?): StateParticipant? {
        mGssSessionState?.let {
            val participant = it.stateParticipants[participantId]
            return if (participant != null)  participant else getStateParticipant(it, participantId)}
        return StateParticipant.Builder().build()

    }

    override fun getParticipantByStreamId(streamId: String) :StateParticipant?{
        return mGssSessionState?.run {
            // With state and no match this returns null from the function; only a missing state
            // gives the empty participant.
            return stateParticipants.values.firstOrNull { p -> p.openTokStreamId == streamId }
        } ?: StateParticipant.Builder().build()
    }

    // Participant keys may carry a ":"-separated suffix; matches on the part before it
    private fun getStateParticipant(gssSessionState: GssSessionState, uid: String?): StateParticipant? {
        // Example: the key "abc:2" matches uid "abc"; a null uid matches no key.
        val fetchedParticipantId = gssSessionState.stateParticipants.keys.firstOrNull {
            it.split(":").toTypedArray()[0] == uid
        } ?: ""
        return if (!TextUtils.isEmpty(fetchedParticipantId)) gssSessionState.stateParticipants[fetchedParticipantId] else null
    }

    fun isFreezing(): Boolean {
        return getSchema() < FREEZE_MAX_VERSION && frozenState == FrozenState.FREEZING
    }

    fun isFrozen(): Boolean {
        return mGssSessionState?.frozen ?: false
    }

    /**
     * False until the local participant is known; markup and navigation modes both count as doc
     * sharing.
     */
    fun isDocSharing(): Boolean {
        return if (cachedLocalParticipant != null) {
            val dsMode = mGssSessionState?.let {
                mGssSessionState?.docSharingMode
            }
            dsMode == DocSharingMode.MARKUP_MODE || dsMode == DocSharingMode.NAVIGATION_MODE
        } else {
            false
        }
    }

    fun isPhotoMode(): Boolean {
        // Also false until the local participant is known.
        return cachedLocalParticipant != null && mGssSessionState?.inPhotoMode ?: false
    }

    fun isScreenShareMode(): Boolean {
        return taskFieldTypeLiveData.value == TaskFieldType.SCREEN_SHARING
    }

    fun isRecordingEnabled(): Boolean {
        return mGssSessionState?.recordingEnabled ?: false
    }

    /**
     * OPENTOK when every participant lists "opentok", else VIDEO when every one lists "video",
     * else NONE; one participant without a list gives NONE. With no participants both flags stay
     * true, so the channel becomes OPENTOK.
     */
    fun updateARChannel() {
        var allOpenTok = true
        var allVideo = true
        for (p in participants) {
            val channels = p.supportedArChannels
            if (p.supportedArChannels == null) {
                allOpenTok = false
                allVideo = false
                break
            }
            if (!channels.contains("opentok")) allOpenTok = false
            if (!channels.contains("video")) allVideo = false
        }
        val newChannel = if (allOpenTok) {
            ARChannel.OPENTOK
        } else if (allVideo) {
            ARChannel.VIDEO
        } else {
            ARChannel.NONE
        }
        // The buffer ring is changed only when the channel actually changes.
        if (newChannel == arChannel) return
        arChannel = newChannel
        updateVideoBufferRing()
    }

    /**
     * A receiver with 3D telestration captures into the AR ring on the VIDEO channel and the local
     * I420 ring otherwise; others capture into the ARGB ring while screen sharing, and into the
     * local I420 ring in every other case.
     */
    fun updateVideoBufferRing() {
        videoStreamService?.let {
            val video =
                localRoleType.value == RoleType.RECEIVER && isArTelestrationEnabled
            when {
               video && arChannel == ARChannel.VIDEO ->
                    it.setCaptureBufferRing(BufferManager.arRing)
               video ->
                    it.setCaptureBufferRing(BufferManager.localI420Ring)
                cameraStateMachine.isScreenSharing ->
                    it.setCaptureBufferRing(BufferManager.argbRing)
                else ->
                    it.setCaptureBufferRing(BufferManager.localI420Ring)
            }
        }
    }

    fun isLocalParticipantOrganizer(): Boolean {
        return if (organizer != null) {
            // User ids are compared as strings, so two null ids both read as "null".
            TextUtils.equals(cachedLocalParticipant?.userId.toString(), organizer?.userId.toString())
        } else {
            false
        }
    }

    fun getRecordingPolicy(): Organizer.RecordingPolicy {
        return organizer?.recordingPolicy ?: Organizer.RecordingPolicy.ALWAYS_OFF
    }

    fun isPanZoomOnPhotoEnabled(): Boolean {
        return mGssSessionState?.panZoomOnPhotoEnabled ?: false
    }

    fun canInvite(): Boolean {
        return canInviteContact() || canInviteLink()
    }

    fun canInviteContact(): Boolean {
        return mGssSessionJoinResponse?.hasExtraPermission("can_invite_contact") ?: false
    }

    fun canInviteLink(): Boolean {
        return mGssSessionJoinResponse?.hasExtraPermission("can_invite_link") ?: false
    }

    fun isFaceToFaceModeDisabled(): Boolean {
        return mGssSessionJoinResponse?.hasExtraPermission("face_to_face_mode_disabled") ?: false
    }

    fun isCameraDisabled(): Boolean {
        // Needs a join response, since the disabled flag comes from the join's permissions.
        return mGssSessionJoinResponse != null && cameraStateMachine.cameraDisabled
    }

    private fun isMicDisabled(): Boolean {
        return micStateMachine.getMicDisabled()
    }

    // endregion

    fun drawTelestrationFromState() {
        Timber.d("drawTelestrationFromState")
        mGssSessionState?.let { TelestrationManager.getInstance().redrawEverything(it.telestration) }
    }

    /**
     * Every lock is posted as an event; when a participant other than the local one takes the
     * pan-zoom lock, the local lock sessions are invalidated.
     */
    override fun onPhotoLockAcquired(participantId: String, photoLock: PhotoLockType) {
        val lockHolder = mGssSessionState?.stateParticipants?.get(participantId)
        EventBus.getDefault().post(PhotoLockAcquiredEvent(lockHolder, photoLock))

        if (lockHolder != cachedLocalParticipant && photoLock == PhotoLockType.PAN_ZOOM) {
            // Invalidate Lock Sessions on pan zoom on photo
            lockManager.invalidateLockSessions(true)
        }
    }

    override fun onPhotoTransformMatrixChanged(participantFrom: String, matrix: FloatArray?) {
        // The local participant's own matrix changes are ignored, and a null matrix leaves the
        // holder as it was.
        if (participantFrom == localParticipant.participantId) {
            return
        }
        Timber.d("updating transformation matrix")
        photoTransformationMatrix = matrix ?: return
    }

    override fun onPhotoArMetaDataChanged(participantId: String?, metaData: PhotoArMetaData?) {
        // Receivers produce the AR metadata themselves, so only other roles take it from the
        // session.
        if (localRoleType.value != RoleType.RECEIVER) {
            ARMetaData.from(metaData)?.let { arMetaData = it }
        }
    }

    override fun onSessionArTrackingStatusChanged(participantId: String, trackingStatus: SessionArTrackingStatus?) {
        Timber.d("andrsdk-252 onSessionArTrackingStatusChanged %s", trackingStatus)
        // Only other participants' tracking changes are announced; local ones are fired from
        // onCameraStatusChanged.
        if (localParticipant.participantId != participantId) {
            fireEvent(SessionArTrackingStatusChangedEvent(trackingStatus), false)
        }
    }

    public override fun onSessionTelestrationModeChanged(participantId: String, telestrationMode: SessionTelestrationMode?) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged me: %s messagepid: %s, mode: %s", localParticipant.participantId, participantId, telestrationMode)
        // The capture ring depends on the telestration mode for receivers, so it is re-picked
        // before subscribers hear of the change.
        updateVideoBufferRing()
        fireEvent(SessionTelestrationModeChangedEvent(telestrationMode), false)
    }

    override fun onTelestrationCleared(from: String?) {
        // Clears only once the local participant is known.
        if (cachedLocalParticipant != null) {
            TelestrationManager.getInstance().clearTelestrationModels()
        }
    }

    override fun onTelestration2dCleared(participantFrom: String?) {
        if (cachedLocalParticipant != null) {
            TelestrationManager.getInstance().clear2dTelestrationModels()
        }
    }

    override fun onTelestration3dCleared(participantFrom: String?) {
        if (cachedLocalParticipant != null) {
            TelestrationManager.getInstance().clear3dTelestrationModels()
        }
    }

    override fun onTelestrationChanged(participant: String?, force: Boolean) {
        Timber.d("redrawing telestration")
        mGssSessionState?.let {
            TelestrationManager.getInstance().redraw(participant, it.telestration, force)
        }
    }

    override fun onTelestrationDeleted(participantFrom: String?, telestrationId: String?) {
        TelestrationManager.getInstance().deleteTelestration(participantFrom, telestrationId)
    }

    override fun onQkoCreated(participantFrom: String?, telestrationId: String?) {
        // Only QKOs created by the local participant fire the event.
        if (localParticipant.participantId == participantFrom) {
            fireEvent(QkoCreatedEvent(true), false)
        }
    }

    /**
     * Needs both state and local participant. The previous role, FACE_TO_FACE when unset, is read
     * before the LiveData changes, so the state machine sees the transition; a move to
     * face-to-face drops lock sessions and stops screen sharing.
     */
    override fun onRoleModeChanged(isSameRoleMode: Boolean) {
        mGssSessionState?.let {
            cachedLocalParticipant?.let { lp ->
                val prevRoleType = localRoleType.value ?: RoleType.FACE_TO_FACE
                val newRoleType = it.getLocalRoleType(lp.participantId)
                cameraStateMachine.onRoleModeChanged(isSameRoleMode, newRoleType, prevRoleType)

                if (newRoleType == RoleType.FACE_TO_FACE) {
                    // Invalidate Lock Sessions on role mode change to FaceToFace
                    lockManager.invalidateLockSessions(false)
                }

                if (newRoleType == RoleType.FACE_TO_FACE && isScreenShareMode()) {
                    screenSharingStop()
                }

                localRoleType.value = newRoleType
            }
        }
    }

    /**
     * Broadcasters and capturers post the freeze state. A receiver posts
     * CallWantsToFreezeLocalFieldEvent and requests use-photo state 2 only when a subscriber
     * exists; other roles only log.
     */
    override fun onFreezeChanged() {
        Timber.d("onFreezeChanged: %s", mGssSessionState?.frozen)

        // apply callstate
        when (
            val roleType: RoleType? = mGssSessionState?.getLocalRoleType(localParticipant.participantId)
        ) {
            RoleType.BROADCASTER, RoleType.CAPTURER -> EventBus.getDefault().post(CallDidFreezeTaskFieldEvent(this, mGssSessionState?.frozen == true))
            RoleType.RECEIVER -> if (EventBus.getDefault().hasSubscriberForEvent(CallWantsToFreezeLocalFieldEvent::class.java)) {
                EventBus.getDefault().post(CallWantsToFreezeLocalFieldEvent(this, mGssSessionState?.frozen == true))
                updateUsePhotoState(2)
            } else {
                Timber.d("andr-1113 no listener for freeze")
            }
            else -> Timber.d("onFreezeChanged not handled for role type %s", roleType)
        }
    }

    override fun onUsePhotoStateChanged(oldMode: PhotoMode) {
        Timber.d("onUsePhotoStateChanged")
        gssResourceManager.onUsePhotoStateChanged(oldMode)
    }

    override fun onParticipantUpdated(stateParticipant: StateParticipant?) {
        Timber.d("onParticipantUpdated")
        updateARChannel()
    }

    /**
     * The local check runs first, so a participant who is this device is cached before the event
     * is posted.
     */
    override fun onParticipantAdded(participant: StateParticipant) {
        Timber.d(">>>>>>> participantAdded: " + participant.name)
        setLocalParticipantIfMatch(participant)

        // Sticky: a minimised call's screen, which this very event brings back, shows who joined once it registers
        EventBus.getDefault().postSticky(ParticipantAddedEvent(participant))

        // Prepares a relaying stream for the newcomer, then refreshes the AR channel,
        // subscriptions and participant count.
        telestrationCommunicator.prepareRelayingStream(participant.participantId, true)
        updateARChannel()
        streamSubscriberManager.onParticipantAdded(participant.openTokStreamId)
        participantCountManager.onParticipantCountNeedsUpdate(gssSessionState)
    }

    override fun onParticipantDeleted(stateParticipant: StateParticipant) {
        Timber.d("deleted participant: %" + stateParticipant.name)
        EventBus.getDefault().post(ParticipantDeletedEvent(stateParticipant))

        updateARChannel()
        participantCountManager.onParticipantCountNeedsUpdate(gssSessionState)
    }

    override fun onParticipantStatusChanged(participantId: String?, status: String) {
        Timber.d("andrsdk-341 participant status changed\nid: $participantId\nstatus: $status")

        // The status is compared without regard to case.
        if (status.equals("active", ignoreCase = true)) {
            telestrationCommunicator.prepareRelayingStream(participantId, true)
        }
    }

    /**
     * Needs the local participant. A local mismatch with the state machine is only logged; the
     * event says whether the change is local, the participant's renderer is refreshed, and the
     * shared-content flag is recomputed.
     */
    override fun onParticipantCameraOnOffChanged(participantId: String, on: Boolean) {
        val localParticipant = cachedLocalParticipant ?: return

        if (TextUtils.equals(participantId, localParticipant.participantId) &&
            cameraStateMachine.shouldCameraBeOn.value != on
        ) {
            Timber.e("ANDRSDK-734 mismatch between local state and GSS state")
        }

        EventBus.getDefault().post(CameraOnOffEvent(
            localParticipant.participantId == participantId, on
        ))

        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }

        updateIsContentBeingShared()
    }

    override fun onParticipantMirrorXChanged(participantId: String?, isMirrorX: Boolean) {
        val streamEvent = ParticipantImageMirrorXEvent(participantId, isMirrorX)
        EventBus.getDefault().post(streamEvent)

        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }
    }

    override fun onParticipantMirrorYChanged(participantId: String?, isMirrorY: Boolean) {
        val streamEvent = ParticipantImageMirrorYEvent(participantId, isMirrorY)
        EventBus.getDefault().post(streamEvent)

        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }
    }

    override fun onParticipantStreamIdChanged(participantId: String, streamId: String) {
        Timber.d("andrsdk-393 setOpenTokStreamId: $streamId for $participantId")

        EventBus.getDefault().post(ParticipantStreamChangedEvent())

        // The subscriber manager learns the new stream id before the renderer is pointed at it.
        streamSubscriberManager.onParticipantStreamIdChanged(streamId)

        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }
    }

    override fun onParticipantCameraTypeChanged(participantId: String, cameraType: CameraType) {
        val participant = gssSessionState.stateParticipants[participantId]
        Timber.d("andrsdk-282 onParticipantCameraTypeChanged: $cameraType ${participant ?: ""}")
        // A camera type change can change the capture ring and the relaying streams.
        updateVideoBufferRing()
        telestrationCommunicator.prepareRelayingStreams()
    }

    override fun onParticipantArCapableChanged(participantId: String, isArCapable: Boolean) {
        val participant = gssSessionState.stateParticipants[participantId]
        Timber.d("andrsdk-282 onParticipantArCapableChanged: $isArCapable ${participant ?: ""}")
    }

    override fun gssParticipantMuted(
        mutedUserId: String,
        sessionId: String,
        mutedUserParticipantId: String,
        hostParticipantId: String
    ): Boolean {
        // Acts only when the local participant is the target and a video service exists; turning
        // the mic button off lets the observer mute locally and send the mic state. Always returns
        // false.
        if (localParticipant.participantId == mutedUserParticipantId && videoStreamService != null) {
            Timber.d("ANDRSDK-734 gssParticipantMuted")
            participantTurnedMicOff()
        }
        return false
    }

    override fun onParticipantMicOnChanged(participantId: String?, isMicOn: Boolean) {
        Timber.d("onParticipantMicOnChanged")
        fireEvent(ParticipantUpdatedEvent(), false)
    }

    override fun onParticipantIsCoHostChanged(participantId: String?, isCoHost: Boolean) {
        Timber.d("onParticipantIsCoHostChanged")
        fireEvent(ParticipantUpdatedEvent(), false)
        // Only the local participant's co-host change reaches the chat manager.
        if (participantId == cachedLocalParticipant?.participantId) {
            gssChatManager.onLocalParticipantIsCoHostChanged(isCoHost)
        }
    }

    override fun onFeaturesChanged(changedFeatures: List<Feature>) {
        Timber.d("onFeaturesChanged")
        fireEvent(FeaturesUpdatedEvent(gssSessionState.features, changedFeatures), false)
    }

    override fun onDisabledFeaturesChanged() {
        Timber.d("onDisabledFeaturesChanged")
        fireEvent(DisabledFeaturesUpdatedEvent(gssSessionState.disabledFeatures), false)
    }

    /**
     * Lock sessions are reset for the local participant, the resource manager is updated, and
     * telestrations are cleared and then redrawn from the state before the shared-content flag is
     * recomputed.
     */
    override fun onDocSharingChanged(participantFrom: String, oldMode: DocSharingMode) {
        Timber.d("andr-1258 onDocSharingChanged and current page: ${mGssSessionState?.docSharingCurrentPage}")

        cachedLocalParticipant?.let {
            lockManager.reset(mGssSessionState, it.participantId)
        }

        gssResourceManager.onDocSharingChanged(oldMode)
        TelestrationManager.getInstance().clearTelestrationModels()
        drawTelestrationFromState()
        updateIsContentBeingShared()
    }

    override fun onDocSharingModeChanged(participantFrom: String, oldMode: DocSharingMode) {
        gssResourceManager.onDocSharingModeChanged()
        updateIsContentBeingShared()
    }

    fun hasCurrentDocSharingPage(): Boolean = gssResourceManager.hasCurrentDocSharingPage()

    override fun onDocSharingUuidChanged(participantFrom: String, oldUuid: String) {
        Timber.d("onDocSharingUuidChanged: participantFrom = $participantFrom, oldUuid = $oldUuid")
    }

    override fun onDocSharingCurrentPageChanged(participantFrom: String, oldPageNum: Int) {
        Timber.d("andr-1260 onDocSharingCurrentPageChanged: ${getDocSharingCurrentPageNumber().value}")
        gssResourceManager.onDocSharingCurrentPageChanged()
    }

    override fun onDocSharingTotalPagesChanged(participantFrom: String, oldTotalPages: Int) {
        Timber.d("andr-1258 onDocSharingTotalPagesChanged")
    }

    override fun onDocSharingPagesChanged(participantFrom: String, oldPages: SparseArray<String>) {
        Timber.d("andr-1260 onDocSharingPagesChanged")
    }

    // **** GSS API STATE ****

    private fun onCallReadyForVideo(gssSessionReadyInfo: GssSessionReadyInfo) {
        // The observers are registered with observeForever, which needs the main thread, before
        // the local participant is searched for, so the state machine changes it triggers reach
        // them.
        Timber.d("andr-2061 onCallReadyForVideo")
        cameraStateMachine.shouldBeSendingFramesThroughVideoService
            .observeForever(shouldBeSendingFramesObserver)
        cameraStateMachine.shouldGssCameraBeOn.observeForever(shouldGssCameraBeOn)

        micStateMachine.shouldMicBeOn.observeForever(shouldMicBeOn)

        participantCountManager.sessionTimerExpired
            .observeForever(sessionTimeExpiredObserver)

        mGssSessionState?.stateParticipants?.entries?.forEach { (_, stateParticipant) ->
            setLocalParticipantIfMatch(stateParticipant)
        }

        videoStreamService?.let {
            // A service connected to a different OpenTok session is shut down and replaced.
            if (gssSessionReadyInfo.openTokSessionId != it.getSessionId()) {
                // We don't have THE one
                Timber.d("ANDRSDK-863 onCallReadyForVideo, but the ids don't match")
                it.shutDownService()
                videoStreamService = null
            }
        }
        // Connects a new service only when none is left, and logs the call-entered event with the
        // network type when a call id exists.
        if (videoStreamService == null) {
            val logStr = "SessionListener.onConnected & NetworkType: " +
                    Util.getNetworkType(connectivityManager)
            callId?.let {
                HLClient.hlGaldrClient.sendCallEnteredEvent(it, LogLevel.DEBUG, logStr)

            }
            hlVideoServiceManager.connect()
        }

        // Treats the previous photo mode as off, so the resource manager applies the state's photo
        // mode from scratch.
        onUsePhotoStateChanged(PhotoMode.PHOTO_MODE_OFF)

        // With a task field in the state, it is applied and the flashlight manager refreshed;
        // without one, neither runs.
        mGssSessionState?.taskFieldType?.let {
            onTaskFieldChanged(it)
            flashlightStateManager.onGssSessionStateUpdated(gssSessionState)
        }

        updateARChannel()
    }

    override fun onDocSharingPageChanged(participantFrom: String, pageNumber: Int) {
        Timber.d("ANDRSDK-880 onDocSharingPageChanged: %s", pageNumber)
        // Only other participants' page changes update the shown page.
        if (localParticipant.participantId != participantFrom) {
            gssResourceManager.showAppropriateDocSharingPage()
        }
    }

    override fun onDocSharingPresenterChanged(participantFrom: String, oldPresenterParticipantId: String) {
        Timber.d("onDocSharingPresenterChanged: participantFrom = $participantFrom, oldPresenterParticipantId = $oldPresenterParticipantId")

    }

    override fun onDocSharingParticipantPageShowingChanged(participantFrom: String, map: Map<String, Int>) {
        Timber.d("andr-1260 onDocSharingParticipantPageShowingChanged")

    }

    override fun onDocSharingParticipantPageShowingUpdated(participantFrom: String, participantId: String) {
        Timber.d("ANDRSDK-880 onDocSharingParticipantPageShowingUpdated: $participantId from: $participantFrom")
        // Updates the page unless the update is about the local participant.
        if (localParticipant.participantId != participantId) {

            gssResourceManager.showAppropriateDocSharingPage()
        }
    }

    override fun onParticipantVideoEstablishedTimeChanged(
        participantId: String,
        time: Int
    ) {
        Timber.d("ANDRSDK-758 onParticipantVideoEstablishedTimeChanged: $participantId to: $time")
    }

    override fun onCallQualityChanged(participantFrom: String, callQuality: HLCallQuality) {
        Timber.d("ANDRSDK-758 onCallQualityChanged $callQuality")

        // Audio plus stops local screen sharing and marks audio plus as used for the rest of the
        // call.
        if (callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            if (isScreenShareMode()) {
                screenSharingStop()
            }
            audioPlusHasBeenUsed = true
        }

        cameraStateMachine.setIsAudioPlusMode(callQuality.status == HLCallQuality.Status.AUDIO_PLUS)

        this.callQuality.value = callQuality
    }

    override fun onTaskFieldChanged(taskFieldType: TaskFieldType) {
        // The state machine reads the new task field type, so the LiveData is set first.
        taskFieldTypeLiveData.value = taskFieldType
        cameraStateMachine.onTaskFieldTypeUpdated()
    }

    /** end tasks **/
    override fun onScreenSharingChanged(participantFrom: String, screenSharing: ScreenSharing) {
        // Posted rather than set, so readers on the main thread see it a moment later.
        _screenSharingState.postValue(screenSharing)
        with (screenSharing) {
            // The local presenter's flag goes on or off with the share; a different presenter
            // leaves it unchanged.
            if (isScreenSharing && presenter == cachedLocalParticipant?.participantId) {
                setIsScreenSharing(true)
            } else if (presenter == cachedLocalParticipant?.participantId) {
                setIsScreenSharing(false)
            }

        }

        with (screenSharing) {
            // The letterbox is on only while someone else presents.
            if (isScreenSharing && presenter == cachedLocalParticipant?.participantId) {
                // turn off for presenterParticipantId
                onLetterboxStateChanged(false)
            } else if (isScreenSharing) {
                onLetterboxStateChanged(true)
            } else {
                // turn off letterbox
                onLetterboxStateChanged(false)

            }
        }
    }

    override fun onParticipantVideoEffectChanged(participantId: String, videoEffect: Int) {
        Timber.d("onParticipantVideoEffectChanged: $participantId, $videoEffect")
        EventBus.getDefault().post(ParticipantVideoEffectEvent(participantId, videoEffect))
    }

    /**
     * **************************************************************************************
     * GSS to Device Interface
     * **************************************************************************************
     */

    override fun gssScreenshotCanceled(
        userId: String,
        sessionId: String,
        requestId: String,
        cancelParticipantId: String
    ): Boolean {
        return screenCaptureManager.gssScreenshotCanceled(userId, sessionId, requestId, cancelParticipantId)
    }

    override fun gssScreenshotCaptured(
        userId: String,
        sessionId: String,
        requestId: String,
        responderId: String,
        resourceId: String,
        mimeType: String
    ): Boolean {
        return screenCaptureManager.gssScreenshotCaptured(userId, sessionId, requestId, responderId, resourceId, mimeType)
    }

    override fun gssScreenshotRequested(
        userId: String,
        sessionId: String,
        requestId: String,
        requestorId: String,
        includeGps: Boolean
    ): Boolean {
        // Only a receiver with the camera on takes the screenshot; otherwise the request is
        // cancelled and reported as handled.
        return if (isLocalCameraOn && localRoleType.value == RoleType.RECEIVER) {
            // take screenshot
             screenCaptureManager.gssScreenshotRequested(userId, sessionId, requestId, requestorId, includeGps)
        } else {
            screenCaptureManager.screenshotCancelWithRequestId(requestId)
            true
        }
    }

    /** end device to gss interface **/

    /**
     * **************************************************************************************
     * Utility functions
     * **************************************************************************************
     */

    private fun setIsScreenSharing(isScreenSharing: Boolean) {
        // Screen sharing changes the capture ring, so the ring is re-picked after the state
        // machine and service are told.
        cameraStateMachine.setScreenSharing(isScreenSharing)
        videoStreamService?.setIsScreenSharing(isScreenSharing)
        updateVideoBufferRing()
    }

    fun isCurrentUserDocSharingPresenter() = mGssSessionState?.docSharingPresenterParticipantId == cachedLocalParticipant?.participantId

    fun inNavigationMode() = mGssSessionState?.docSharingMode == DocSharingMode.NAVIGATION_MODE

    fun inMarkupMode() = mGssSessionState?.docSharingMode == DocSharingMode.MARKUP_MODE

    /**
     * Gives -1 without state.
     */
    fun getDocSharingTotalPages() = mGssSessionState?.docSharingTotalPages ?: -1

    /**
     * True when the local participant is among the holders of that lock type.
     */
    fun isLocalHasLock(lockType: PhotoLockType) = lockManager.getParticipantsWithLock(lockType).contains(cachedLocalParticipant)

    /**
     * When the deviceId matches, the participant is cached, the chat manager gets its co-host
     * flag, the camera state machine gets the role, the video service and lock manager are
     * updated, and the camera change runs once so renderers and events start in sync.
     */
    fun setLocalParticipantIfMatch(participant: StateParticipant) {
        if(TextUtils.equals(participant.deviceId, deviceId)) {
            cachedLocalParticipant = participant
            cachedLocalParticipant?.let { gssChatManager.onLocalParticipantIsCoHostChanged(it.isCoHost) }
            cameraStateMachine.setParticipantCameraOn()

            val role = mGssSessionState?.getLocalRoleType(participant.participantId)
                ?: RoleType.FACE_TO_FACE

            localRoleType.value = role
            cameraStateMachine.setRole(role)

            videoStreamService?.onLocalParticipantSet()

            lockManager.reset(mGssSessionState, participant.participantId)

            onParticipantCameraOnOffChanged(participant.participantId, participant.isCameraOn)
        }
    }

    /** Don't show to user, use for call exited events **/
    private fun getEndCallReasonString(reason: CallEndReason): String {
        return when(reason) {
            CallEndReason.UNKNOWN -> "Unknown"
            CallEndReason.SESSION_ENDED -> "The session ended."
            CallEndReason.CLIENT_DISCONNECTED -> "Client disconnected."
            CallEndReason.REMOTE_HUNGUP -> "Remote user hung up."
            CallEndReason.LOCAL_HUNGUP -> "Local user hung up."
            CallEndReason.DIALER_ABORTED -> "Dialer aborted the call."
            CallEndReason.RECEIVER_DECLINED -> "Receiver declined the call."
            CallEndReason.ANSWERED_ON_ANOTHER_DEVICE -> "Local user answered on another device."
            CallEndReason.REMOVED_BY_HOST -> "Local user was removed by a host"
            CallEndReason.OT_SESSION_DISCONNECTED -> "Local user disconnected from OT Session."
            CallEndReason.OT_CONNECTION_DESTROYED -> "Remote user disconnected from OT Session."
            CallEndReason.OT_ERROR -> "OpenTok error."
            CallEndReason.NO_EXPERTS_AVAILABLE -> "No experts are currently available to take your call."
        }
    }

    /**
     * Without endForAll the block gives true, so the session is left, the delegate told, and the
     * exit event sent when a call id exists; with endForAll, isEndingCall is set and the end
     * request is sent first.
     */
    fun leaveVideoSessionFromInCallActivity(reason: CallEndReason, endForAll : Boolean) {
        Timber.d("andr-2061 leaveVideoSessionFromInCallActivity")
        val runBlock = if(endForAll) {
            isEndingCall = true
            val task = mGssClient.participantEndCall(mParticipantToken)
            task.addBlocks({false}) { true }
            task
        } else mGssClient.runBlock { true }

        runBlock.addCallback {
            if(it == true) {
                leaveVideoSession(reason)
                hlCallDelegate?.onCallEnded(CallFinishedEvent(reason))

                getEndCallReasonString(reason).let { endCallReason ->
                    callId?.let {
                        HLClient.hlGaldrClient.sendCallExitedEvent(it, endCallReason)
                    }
                }
            }
            true
        }
    }

    fun leaveVideoSessionFromApp(reason: CallEndReason) {
        Timber.d("andr-2086 leaveVideoSessionFromApp")
        Timber.d(Exception("print stack").printStackTrace().toString())
        // Does nothing when neither in a call nor connected to GSS, or when the session was left
        // already: leaveVideoSession clears its auth at once, while the call and the connection
        // last until the client shuts down after the leave (a delegate that stops the call from
        // onCallEnded comes back here). Unlike the GSS path, no call-exited event is sent from here.
        if (mGssSessionAuth != null && (isInCall || isConnectedToGss)) {
            // Unlike the GSS path, this posts CallFinishedEvent too but sends no exit event.
            Timber.d("andr-2086 leaveVideoSessionFromApp actually leave")
            leaveVideoSession(reason)
            hlCallDelegate?.onCallEnded(CallFinishedEvent(reason))
            EventBus.getDefault().post(CallFinishedEvent(reason))
        }
    }

    /**
     * Leaves, tells the delegate, sends the exit event when a call id exists, and posts
     * CallFinishedEvent.
     */
    private fun leaveVideoSessionFromGss(reason: CallEndReason) {
        Timber.d("andr-2061 leaveVideoSessionFromGss")
        leaveVideoSession(reason)
        hlCallDelegate?.onCallEnded(CallFinishedEvent(reason))

        getEndCallReasonString(reason).let { endCallReason ->
            callId?.let {
                HLClient.hlGaldrClient.sendCallExitedEvent(it, endCallReason)
            }
        }

        EventBus.getDefault().post(CallFinishedEvent(reason))
    }

    /**
     * Safe to repeat: leave returns null once isLeaving is set, and the teardown runs only while
     * session auth exists, which it clears.
     */
    fun leaveVideoSession(reason: CallEndReason) {
        Timber.d("ANDRSDK-863 leaveVideoSession: %s", reason)
        leave()

        mGssSessionAuth?.let {
            videoStreamService?.shutDownService()
            videoStreamService = null
            firstFrameReceived = false

            mGssSessionAuth = null
            EventBus.getDefault().removeStickyEvent(ParticipantAddedEvent::class.java)
            // The processor's queue is emptied and its handler dropped, so no queued command
            // reaches this object after leaving.
            gssStateChangeProcessor?.clearQueue(0)
            gssStateChangeProcessor?.setOrderedGssStateChangeHandler(null)
            gssStateChangeProcessor = null
        }
    }

    /**
     * Shuts the video service down, logs the error, tells the client state to leave as OT_ERROR,
     * posts the event, leaves GSS and tells the delegate; the auth is not cleared here.
     */
    fun endCall(errorMessage: String?) {
        Timber.d("ANDRSDK-863 - ending the call: $errorMessage")
        videoStreamService?.shutDownService()
        videoStreamService = null

        HLClient.hlGaldrClient.sendCallLogEvent(LogLevel.ERROR,errorMessage)
        HLClient.hlGaldrClient.clientState.leaveVideoSession(LeaveVideoSessionEvent(HLClient
            .hlGaldrClient
            .activeGaldrCallEntryInfo,CallEndReason.OT_ERROR))
        EventBus.getDefault().post(CallFinishedEvent(CallEndReason.OT_ERROR))
        leave()
        hlCallDelegate?.onCallEnded(CallFinishedEvent(CallEndReason.OT_ERROR))
    }

    /**
     * Example: a receiver losing camera permission changes camera controls from shown to hidden,
     * so the service republishes; when neither visibility changes, nothing is reconnected.
     */
    fun onMicOrCamPermissionsChanged(micPermissionGranted: Boolean, camPermissionGranted: Boolean) {

        // Early stopping to avoid unnecessary waste.
        val lastShouldShowCameraControls = shouldShowCameraControls.value
        val lastShouldShowMicControls = shouldShowMicControls.value
        cameraStateMachine.setPermissionGranted(camPermissionGranted)
        micStateMachine.setPermissionGranted(micPermissionGranted)

        shouldShowCameraControls.value = isCameraControlsAvailable
        shouldShowMicControls.value = isMicControlsAvailable
        val willShowCameraControls= shouldShowCameraControls.value
        val willShowMicControls = shouldShowMicControls.value

        when {
            lastShouldShowCameraControls != willShowCameraControls ||
                    lastShouldShowMicControls != willShowMicControls -> {
                hlVideoServiceManager.republish()
            }
            else -> Timber.w("no need to reconnect")
        }
    }

    /**
     * Fire event on the EventBus.
     */
    fun fireEvent(event: Any, isSticky: Boolean) {
        // Sticky events stay on EventBus for subscribers that register later.
        if (isSticky)
            EventBus.getDefault().postSticky(event)
        else
            EventBus.getDefault().post(event)
    }

    override fun onAnchorsUpdated(camera: ARCamera, anchors: Collection<Anchor>) {
        val telestrationModelAR = TelestrationManager.getInstance().telestrationModelAR
        telestrationModelAR.onAnchorsUpdated(camera,anchors)
    }

    override fun onCameraStatusChanged(
        camera: ARCamera, trackingState: TrackingState,
        reason: TrackingFailureReason
    ) {
        // Posted to the main thread, where the state, the command and the event are handled; only
        // receivers report tracking.
        Handler(Looper.getMainLooper()).post {
            if (localRoleType.value != RoleType.RECEIVER)
                return@post

            // TRACKING becomes READY, and every other state, paused or stopped, becomes
            // PROCESSING.
            val sessionArTrackingStatus = when (trackingState) {
                TrackingState.TRACKING -> SessionArTrackingStatus.READY
                else -> SessionArTrackingStatus.PROCESSING
            }

            // The local state is changed before the command is sent, so local reads see the new
            // status at once.
            mGssSessionState?.sessionArTrackingStatus = sessionArTrackingStatus
            mGssSessionState?.let {
                updateState(it.buildUpdateSessionArTrackingStatusCommand(sessionArTrackingStatus))
            }
            fireEvent(SessionArTrackingStatusChangedEvent(sessionArTrackingStatus), false)
        }
    }

    fun setPreferredResolutionForStream(streamId: String, x: Int, y: Int) {
        videoStreamService?.setPreferredResolutionForStream(streamId, x, y)
    }

    fun getHLStreams(): Collection<HLStream?> {
        // An empty list when there is no video service.
        return videoStreamService?.getHLStreams() ?: mutableListOf()
    }

    fun subscribeToAudioStream(streamId: String) {
        videoStreamService?.subscribeToAudio(streamId)

    }

    fun subscribeToVideoStream(participant: StateParticipant) {
        // The renderer is attached first, so frames have somewhere to go once the subscription
        // starts.
        videoStreamService?.apply {
            // connect the renderer to the subscriber
            updateRenderer(participant, participant.openTokStreamId)
            subscribeToVideo(participant.openTokStreamId)
        }
    }

    fun unSubscribeFromVideoStream(streamId: String) {
        videoStreamService?.unsubscribeFromVideo(streamId)
    }

    override fun updateDebugStats(debugStats: List<DebugStats>) {
        debugStatsLiveDataList.value = debugStats
    }

    fun getParticipantStreams(startPosition: Int, endPosition: Int): List<ParticipantStream> {
        // An out-of-range window gives an empty list instead of throwing.
        val participantStreamsList = try {
            streamSubscriberManager.getParticipantStreams(startPosition, endPosition).toList()
        } catch (e: IndexOutOfBoundsException) {
            Timber.e("getParticipantStreams. Failed to find streams: $e")
            emptyList()
        }
        return participantStreamsList
    }

    fun switchToCustomRenderer() {
        videoStreamService?.switchToCustomRenderer()
        streamSubscriberManager.onSwitchedToCustomRenderer()
    }

    fun cancelResourceUploadRequest() {
        gssResourceManager.cancelResourceUploadRequest()
    }

    override fun sendChat(chatId: String, message: String): Deferred {
        return mGssClient.sendChat(mParticipantToken, chatId, message)
    }

    override val chats: Deferred
        get() = mGssClient.getChats(mParticipantToken)

    override fun createChat(participants: List<String>?, purpose: String): Deferred {
        // A null participant list is sent as empty.
        return mGssClient.createChat(mParticipantToken, participants.orEmpty(), purpose)
    }

    override fun sendImageToChat(
        chatId: String,
        bitmap: Bitmap?,
        mimetype: String,
        documentUri: Uri?,
        size: Int,
        filename: String,
        callback: Runnable?
    ) {
        // A missing document Uri becomes Uri.EMPTY for the upload.
        val fullUri = documentUri ?: Uri.EMPTY
        // Holds the main resource id across the callbacks, since the lambdas can't reassign a
        // local variable.
        val mainResourceId = AtomicReference<String>(null)

        // step 1 upload the main resource
        val promisedTransmission = uploadResourceForChat(
            filename,
            bitmap,
            fullUri,
            size,
            mimetype
        )
        promisedTransmission.addCallback {

            // step 2 remember the main resource id and generate a thumbnail for it
            mainResourceId.set(it as String)
            val postImageModel: Deferred =
                generateThumbnailForResource(bitmap, documentUri ?: Uri.EMPTY, mimetype)
            postImageModel
        }
        promisedTransmission.addCallback {
            // step 3 upload the thumbnail, if one was generated
            val thumbnailResult = it as Pair<Bitmap?, Int>
            val potentialThumbnail = thumbnailResult.first
            // With no thumbnail an already-resolved Deferred with "" stands in, so the final block
            // still runs.
            if (potentialThumbnail == null) {
                val emptyPromise = Deferred()
                emptyPromise.resolve("")
                emptyPromise
            } else {
                uploadResourceForChat(
                    "thumbnail", potentialThumbnail, Uri.EMPTY, thumbnailResult.second, "image/jpeg"
                )
            }
        }
        // The attach message carries the main resource id, empty when none was stored, and the
        // thumbnail id; the callback runs on both success and failure.
        promisedTransmission.addBlocks({
            val resourceId = mainResourceId.get()
            val thumbnailId = it as String?
            val msg = HLMarkdownUtils.generateAttachMessage(
                "gss",
                filename,
                resourceId ?: "",
                thumbnailId,
                mimetype
            )
            sendChat(chatId, msg)
            callback?.run()
            return@addBlocks false
        }, {
            Timber.e(it)
            callback?.run()
            return@addBlocks false
        })
    }

    fun onKnowledgeSelected(uri: Uri, knowledgeType: KnowledgeType) {
        val event = KnowledgeShareEvent(
            localUri = uri,
            knowledgeType = knowledgeType
        )
        EventBus.getDefault().post(event)
    }

    fun onQuickKnowledgeOverlaySelected(uri: Uri) {
        EventBus.getDefault().post(QuickKnowledgeSelectedEvent(uri))
    }

    override fun onGssClientProtocolError(message: String?): Boolean {
        // Protocol errors are reported as not handled.
        return false
    }

    override fun onParticipantAvatarUrlChanged(participantId: String?, avatarUrl: String?) {}

    override fun onParticipantJoinedAtChanged(participantId: String?, joinedAt: Double?) {}

    override fun onParticipantTitleChanged(participantId: String?, title: String?) {}

    override fun onParticipantVideoProfileChanged(participantId: String?, profileOrdinal: Int?) {}

    override fun onParticipantViewWindowChanged(participantId: String, viewWindow: FloatArray?) {}
}
