package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import com.google.common.collect.ImmutableList
import com.renvevex.libballyhooj.client.models.BrandingV421
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.Organizer
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.gss.captions.LiveCaptionsStateManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.gss.locks.LockManagerQKO
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

import timber.log.Timber

// This file shows one part of the HLGssVideoManager object: the chat and participant
// accessors, the shutdown path, and the helpers for roles, camera and mic controls,
// telestration, recording settings, branding and photo AR metadata.
object HLGssVideoManager : HLGssClient(),
    GssNetworkFacade,
    IPanZoomMatrixHolder,
    ViewModelStoreOwner,
    GssClientProvider,
    GssAuthTokenProvider,
    OrderedGssStateChangeHandler,
    GssSessionStateChangedListener,
    ARCameraDelegate {

    /**
     * Resets every session-scoped collaborator so this singleton can host a later session. Each
     * lateinit manager must already be set, or Kotlin throws UninitializedPropertyAccessException
     * here.
     */
    override fun shutdownGssClient() {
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

        // LiveData.removeObserver must run on the main thread, so the removals are posted there
        // instead of running on the calling thread.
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
        // postValue lets this run off the main thread; observers see the cleared sharing state on
        // a later main-thread pass, not right away.
        _screenSharingState.postValue(ScreenSharing(false, null))

        // Reset session-scoped values
        organizer = null
        // Session-scoped values must not carry over into the next session on this singleton.
        audioPlusHasBeenUsed = false

        // Clear the context
        setContext(null)
        onLetterboxStateChanged(false)
        // Posted after the observer removals on the same main looper, so the ViewModels are
        // cleared only after those observers are detached.
        Handler(Looper.getMainLooper()).post {
            // Clear ViewModels
            viewModelStore.clear()
        }
    }

    ///////////////////////////////////////////////////////////////
    // Telestration Communicator - Delegates
    ///////////////////////////////////////////////////////////////

    override fun gssStreamClosed(
        userId: String?,
        sessionId: String?,
        participantId: String?,
        streamId: String?
    ): Boolean {
        return telestrationCommunicator.gssStreamClosed(
            userId,
            sessionId,
            participantId,
            streamId
        )
    }

    override fun gssStreamRequested(
        userId: String?,
        sessionId: String?,
        participantId: String?,
        streamId: String?
    ): Boolean {
        return telestrationCommunicator.gssStreamRequested(
            userId,
            sessionId,
            participantId,
            streamId
        )
    }

    override fun gssStreamMessage(
        streamId: String?,
        purpose: String?,
        version: Int?,
        params: Array<Any?>?,
        payload: InputStream?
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
        userId: String?,
        sessionId: String?,
        chatId: String,
        message: ChatMessage
    ): Boolean {
        // The messaging flag is read on each event, so a session-state change applies from the
        // next message. Always reports true.
        gssChatManager.gssChatMessageReceived(chatId, message, isMessagingEnabled)
        return true
    }

    override fun gssChatCreated(userId: String?, sessionId: String?, chat: Chat): Boolean {
        gssChatManager.gssChatCreated(userId, sessionId, chat, isMessagingEnabled)
        return true
    }

    override fun gssChatRemoved(userId: String?, sessionId: String?, chatId: String): Boolean {
        gssChatManager.gssChatRemoved(userId, sessionId, chatId)
        return true
    }

    override fun gssChatUsersAdded(
        userId: String?,
        sessionId: String?,
        chatId: String,
        userIds: Array<String>
    ): Boolean {
        gssChatManager.gssChatUsersAdded(userId, sessionId, chatId, userIds)
        return true
    }

    override fun gssChatUsersRemoved(
        userId: String?,
        sessionId: String?,
        chatId: String,
        userIds: Array<String>
    ): Boolean {
        gssChatManager.gssChatUsersRemoved(userId, sessionId, chatId, userIds)
        return true
    }

    override fun getPublicChatId(): String {
        return gssChatManager.chatPublicId
    }

    override fun getPublicChatMessages(): Flow<List<ChatMessage>> =
        gssChatManager.chatPublicMessages

    override fun getAiChatId(): String = gssChatManager.chatAiId

    override fun getAiChatMessages(): Flow<List<ChatMessage>> =
        gssChatManager.chatAiMessages

    fun getPublicChatUnseenMessageCount(): Flow<Int> =
        gssChatManager.chatPublicUnseenMessageCount

    fun getAiChatUnseenMessageCount(): Flow<Int> =
        gssChatManager.chatAiUnseenMessageCount

    fun getAiBotParticipantName(): Flow<String> =
        gssChatManager.getAiBotParticipantName()

    override fun updateLastSeenMessageTimestamp(chatId: String, timestamp: Double) {
        gssChatManager.updateLastSeenMessageTimestamp(chatId, timestamp)
    }

    /**
     * Read live from session state on every access, never cached.
     */
    private val isMessagingEnabled: Boolean
        get() {
            return gssSessionState.messagingEnabled
        }

    ///////////////////////////////////////////////////////////////
    // End delegates
    ///////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////
    // Generic Delegates
    ///////////////////////////////////////////////////////////////

    override fun gssHostChanged(
        userId: String?,
        sessionId: String?,
        hostId: String?
    ): Boolean {
        // Stored before the event fires so listeners read the new host id.
        this.hostId = hostId
        fireEvent(ParticipantUpdatedEvent(), false)
        return true
    }

    ///////////////////////////////////////////////////////////////
    // End delegates
    ///////////////////////////////////////////////////////////////

    fun muteParticipant(participantId: String?): Deferred {

        val deferred: Deferred =
            mGssClient.participantMute(mParticipantToken, participantId)

        // The success block passes the result through unchanged and the error block rethrows, so
        // callers of the returned Deferred see the same outcome.
        deferred.addBlocks({ it }) { throw it }
        return deferred
    }

    /**
     * Fire-and-forget: the result lands only in hostId and nothing is returned.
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

    fun setParticipantCoHost(
        participantId: String?,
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

    fun removeParticipant(participantId: String?): Deferred {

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

    /**
     * Empty when there is no local participant. Otherwise it is the sorted session list minus the
     * local entry, e.g. [A, B, local] gives [A, B], returned as an immutable copy.
     */
    val remoteParticipants: List<StateParticipant>
        get() {
            val participants = ArrayList<StateParticipant>()
            localParticipant?.let { local ->
                participants.addAll(HLGssVideoManager.participants)
                    .apply {
                        // Drops every entry whose id matches the local participant's, including
                        // duplicates.
                        participants.removeIf {
                            TextUtils.equals(it.participantId, local.participantId)
                        }
                    }
            }

            participants.sort()
            return ImmutableList.copyOf(participants)
        }

    /**
     * Empty when the session is inactive or has no state. Each read builds a fresh sorted,
     * immutable snapshot.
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

    fun getIndexOfParticipant(participant: StateParticipant): Int {
        // Index in a freshly sorted snapshot; -1 when the participant is absent or the session is
        // inactive. It can change between calls as participants come and go.
        return participants.indexOf(participant)
    }

    /**
     * An unset LiveData value counts as off.
     */
    val isLocalCameraOn: Boolean
        get() = cameraStateMachine.shouldCameraBeOn.value == true

    private val isLocalMicOn: Boolean
        get() = micStateMachine.shouldMicBeOn.value == true

    fun isStateParticipantCameraOn(participant: StateParticipant?): Boolean {
        return participant?.let {
            // Doc sharing hides every camera except the helper's while in markup mode. Photo mode
            // hides every camera except the helper's. A null participant counts as off.
            val isDocShare = isDocSharing && !(inMarkupMode() && participant.participantId == helperId)
            val isGssPhotoMode = isPhotoMode && !(participant.participantId == helperId)
            if (isDocShare || isGssPhotoMode) {
                return false
            }

            participant.isCameraOn
        } ?: run {
            false
        }
    }

    private val isCameraControlsAvailable: Boolean
        get() {
            // Disabled camera or missing permission wins over every role rule below.
            if (isCameraDisabled
                || !cameraStateMachine.getPermissionGranted()
            ) {
                return false
            }
            when (val role = localRoleType.value) {
                RoleType.OBSERVER -> return false
                // With the role fixed as RECEIVER, the face-to-face test inside is false, so
                // receivers get camera controls only when neither photo mode nor doc sharing is
                // active.
                RoleType.RECEIVER -> return isTaskFieldLiveStream(role)
                // Helpers lose camera controls only in navigation mode; other roles, including an
                // unset role value, fall through to true.
                RoleType.HELPER -> if (inNavigationMode()) {
                    return false
                }

                else -> {}
            }
            return true
        }

    private val isMicControlsAvailable: Boolean
        get() = !isMicDisabled && micStateMachine.getPermissionGranted()

    private fun isTaskFieldLiveStream(localRoleType: RoleType?): Boolean {
        // && binds tighter than ||, so this reads as face-to-face OR (not photo mode AND not doc
        // sharing).
        return localRoleType == RoleType.FACE_TO_FACE || !isPhotoMode && !isDocSharing
    }

    private fun updateIsContentBeingShared() {
        isContentBeingShared.value = isContentBeingShared()
    }

    fun isContentBeingShared(): Boolean {
        val state = mGssSessionState ?: return false
        // Face-to-face never counts as sharing, even while photo, doc or screen sharing is active.
        if (localRoleType.value == RoleType.FACE_TO_FACE) {
            return false
        }
        if (isPhotoMode || isDocSharing || isScreenShareMode) {
            return true
        }
        // Without shared content, only the receiver's live camera counts, and not on audio-only calls
        if (state.callQuality?.status == HLCallQuality.Status.AUDIO_PLUS) {
            return false
        }
        return state.isParticipantCameraOn(receiverId)
    }

    val isInSourcePreviewMode: Boolean
        get() = localRoleType.value === RoleType.SOURCE_PREVIEW

    /**
     * A null id or an unknown participant counts as camera off.
     */
    fun isParticipantCameraOn(participantId: String?): Boolean {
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

    fun telestrationUndo() {
        Timber.d("andr-1348 telestrationUndo")

        val lock: Deferred

        // Activate a lock on the Telestrations that can be undone
        lock = lockManager.pushTelestrationLockSessions()

        // After the lock is released, we can send the undo message
        lock.addCallback {
            mGssClient.telestrationUndo(mParticipantToken)
        }
        // Errors are logged and turned into false here instead of being rethrown.
        lock.addBlocks({
            Timber.d("andr-1348 telestration was undone")
            true
        }, { exception ->
            Timber.e("Error undoing telestration")
            false
        })
    }

    fun telestrationClearAll() {
        Timber.d("andr-1390 telestrationClearAll")
        // Does nothing when there is no client.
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
     * Returns null when there is no client. On success the result is stored as the organizer.
     */
    fun getRecordingSettings(): Deferred? {
        if (mGssClient == null) {
            return null
        }

        val deferred = mGssClient.getRecordingSettings(mParticipantToken)
        deferred.addBlocks({
            // A null result clears the organizer. A result of another type throws
            // ClassCastException inside this block.
            organizer = it as Organizer?
            it
        }, { exception ->
            Timber.e("Error getting recording settings")
            // The error is logged and replaced by false instead of being rethrown.
            false
        })
        return deferred
    }

    fun setRecordingSettings(enabled: Boolean) {
        if (mGssClient == null) {
            return
        }

        mGssClient.setRecordingSettings(mParticipantToken, enabled)
            .addBlocks(
                {
                    // Same cast rule as reading the settings: a null result clears the organizer.
                    organizer = it as Organizer?
                    true
                },
                { exception ->
                    Timber.e("Error setting recording settings")
                    false
                })
    }

    private fun getBrandingForCall(): Deferred {
        var deferred: Deferred
        if (mGssClient == null || "full".equals("light", ignoreCase = true)) {
            deferred = mGssClient.runBlock { true }
        } else {
            // Branding needs the organizer id first; the id arrives as a string and is parsed to
            // Int for the branding lookup.
            deferred = mGssClient.getSessionOrganizerId(mParticipantToken)
            deferred.addBlocks({
                try {
                    val organizerId = it.toString()
                    val deferred =
                        HLClient.hlGaldrClient.getUserBranding(organizerId.toInt())

                    deferred.addBlocks(
                        { result: BrandingV421 ->
                            ThemeManager.getInstance()
                                .inCallColor = result.accentColor
                            result
                        },
                        { exception ->
                            Timber.e(
                                exception,
                                "error getting user branding"
                            )
                            // A failed branding fetch is logged and yields true, so the theme
                            // keeps its current color.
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

    fun updatePhotoArMetaData() {
        // No-op unless AR metadata, session state and a built command are all present.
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

    private var localParticipant: StateParticipant? = null

    private var hostId: String? = null

    private val localRoleType = MutableLiveData<RoleType>()
    private val isContentBeingShared = MutableLiveData<Boolean>()
    private val _screenSharingState = MutableLiveData<ScreenSharing>()
    private val receptionRoomManager = ReceptionRoomManager()
    /**
     * These lateinit managers must be assigned before any delegate or shutdownGssClient touches
     * them.
     */
    private lateinit var telestrationCommunicator: TelestrationCommunicator
    private lateinit var gssResourceManager: GssResourceManager
    private lateinit var gssChatManager: GssChatManager
    /**
     * Built when the object initializes and given this object as both constructor arguments.
     */
    private val lockManager = LockManager(this, this)
    private val lockManagerQKO = LockManagerQKO(this)
    private lateinit var participantCountManager: ParticipantCountManager
    private lateinit var streamSubscriberManager: StreamSubscriberManager
    private lateinit var hlVideoServiceManager: HLVideoServiceManager
    private lateinit var sessionTimeExpiredObserver: Observer<Boolean>
    private lateinit var shouldBeSendingFramesObserver: Observer<Boolean>
    private lateinit var shouldGssCameraBeOn: Observer<Boolean>
    private lateinit var shouldMicBeOn: Observer<Boolean>
    private lateinit var screenCaptureManager: ScreenCaptureManager
    private lateinit var flashlightStateManager: FlashlightStateManager
    private lateinit var zoomingStateManager: ZoomingStateManager
    private lateinit var liveCaptionsStateManager: LiveCaptionsStateManager
    private var organizer: Organizer? = null
    private var audioPlusHasBeenUsed = false
    private var arMetaData: ARMetaData? = null

}
