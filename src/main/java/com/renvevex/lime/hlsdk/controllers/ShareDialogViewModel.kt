/*
 * Backs the share dialog by turning HLGssVideoManager state into LiveData the dialog observes.
 * Construction registers on the default EventBus and attaches four forever-observers to the
 * manager's LiveData. Task field, role and screen-sharing changes all go through
 * updateCurrentStateText, which rebuilds ShareState by copy, while call-quality changes patch
 * ShareState and the screen-share flag directly. participantsNeedsUpdate is a dirty flag that
 * several sources raise and participantsUpdated lowers. onCleared must undo every registration.
 */
package com.renvevex.lime.hlsdk.controllers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class ShareDialogViewModel : ViewModel() {

    /**
     * Starts true so the first dialog builds its participant list; task field changes, participant
     * events and onNewDialog raise it again.
     */
    private val _participantsNeedsUpdate = MutableLiveData<Boolean>(true)
    val participantsNeedsUpdate: LiveData<Boolean> = _participantsNeedsUpdate

    enum class ShareOption {
        LiveVideo, CapturedPhoto, LibraryPhoto, Document, Whiteboard, QuickKnowledge, ScreenShare, FaceToFace
    }

    data class ShareState(
        val taskFieldType: TaskFieldType,
        val currentShareOption: ShareOption?,
        val isLocalUser: Boolean,
        val remoteUserName: String = ANONYMOUS_NAME,
        val callQuality: HLCallQuality.Status
    )

    /**
     * Evaluated here and again only when a FeaturesUpdatedEvent arrives.
     */
    private val _showFaceToFaceButton = MutableLiveData<Boolean>(shouldShowF2FButton())
    val showFaceToFaceButton: LiveData<Boolean> = _showFaceToFaceButton

    private val _shareState = MutableLiveData(
        ShareState(taskFieldType = TaskFieldType.NONE, currentShareOption = null, isLocalUser = false, callQuality = HLCallQuality.Status.UNKNOWN)
    )
    val shareState: LiveData<ShareState> = _shareState

    private val taskFieldTypeObserver = Observer<TaskFieldType> { taskFieldType ->
        updateCurrentStateText(taskFieldType)
        _participantsNeedsUpdate.value = true
    }

    /**
     * The role value itself is ignored: a role change only re-derives the state, and nothing
     * happens while the task field LiveData has no value.
     */
    private val roleTypeObserver = Observer<RoleType> {
        (HLGssVideoManager.taskFieldTypeLiveData.value)?.let { taskFieldType ->
            updateCurrentStateText(taskFieldType)
        }
    }

    private val callQualityObserver = Observer<HLCallQuality> { callQuality ->
        _shareState.value = _shareState.value?.copy(callQuality = callQuality.status)
        // screen sharing is unavailable while the call is in audio-plus mode
        _screenShareEnabled.value = callSupportsScreenSharing && callQuality.status != HLCallQuality.Status.AUDIO_PLUS
    }

    /**
     * Reads the task field from the session state, not from the task field LiveData.
     */
    private val screenShareObserver = Observer<ScreenSharing> {
        updateCurrentStateText(HLGssVideoManager.gssSessionState.taskFieldType)
    }

    /**
     * Re-read from the session on each access, while the LiveData below changes only on
     * call-quality updates.
     */
    private val callSupportsScreenSharing: Boolean
        get() = HLGssVideoManager.gssSessionState.screenSharingEnabled
    private val _screenShareEnabled = MutableLiveData<Boolean>(callSupportsScreenSharing)
    val screenShareEnabled: LiveData<Boolean> = _screenShareEnabled

    /**
     * Read once at construction; a null call delegate counts as disabled.
     */
    val isShareKnowledgeEnabled: Boolean = HLGssVideoManager.hlCallDelegate?.isShareKnowledgeEnabled ?: false

    val isTakePhotoAvailable: Boolean
        get() = HLGssVideoManager.cameraStateMachine.cameraCanTakePhoto()

    val localParticipant: StateParticipant
        get() = HLGssVideoManager.localParticipant

    /**
     * A host id must be known, because a null from getHostId makes this getter throw.
     */
    val hostId: String
        get() = HLGssVideoManager.getHostId()!!

    /**
     * Must stay after all fields above: observeForever delivers an existing value at once, so
     * observers can run during construction and touch _shareState and _screenShareEnabled. The
     * isRegistered check avoids a second EventBus registration, which EventBus rejects.
     */
    init {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        HLGssVideoManager.callQuality.observeForever(callQualityObserver)
        HLGssVideoManager.taskFieldTypeLiveData.observeForever(taskFieldTypeObserver)
        HLGssVideoManager.localRoleType.observeForever(roleTypeObserver)
        HLGssVideoManager.screenSharingState.observeForever(screenShareObserver)
    }

    /**
     * Keeps callQuality and replaces the other four fields. Example: for GHOD_MARKUP the owner is
     * the document presenter, so a local presenter gives isLocalUser true.
     */
    private fun updateCurrentStateText(taskFieldType: TaskFieldType) {
        val ownerParticipant = getOwnerParticipant(taskFieldType)
        _shareState.value = _shareState.value?.copy(
            taskFieldType = taskFieldType,
            currentShareOption = getCurrentShareOption(taskFieldType),
            isLocalUser = HLGssVideoManager.localParticipant.id == ownerParticipant?.id,
            remoteUserName = getUserName(ownerParticipant)
        )
    }

    /**
     * The when has no else, so any new TaskFieldType value fails compilation here until it is
     * mapped. GHOP is split by share mode, and unlisted modes give null.
     */
    private fun getCurrentShareOption(taskFieldType: TaskFieldType): ShareOption? {
        return when (taskFieldType) {
            TaskFieldType.LIVE, TaskFieldType.FROZEN -> ShareOption.LiveVideo
            TaskFieldType.GHOP -> {
                when (HLGssVideoManager.gssSessionState.shareMode) {
                    ShareMode.CapturePhoto -> ShareOption.CapturedPhoto
                    ShareMode.LibraryPhoto -> ShareOption.LibraryPhoto
                    ShareMode.QuickKnowledge -> ShareOption.QuickKnowledge
                    ShareMode.Whiteboard -> ShareOption.Whiteboard
                    else -> null
                }
            }
            TaskFieldType.GHOD_NAVIGATION, TaskFieldType.GHOD_MARKUP -> ShareOption.Document
            TaskFieldType.SCREEN_SHARING -> ShareOption.ScreenShare
            TaskFieldType.NONE -> if (HLGssVideoManager.isInSourcePreviewMode) null else ShareOption.FaceToFace
        }
    }

    private fun shouldShowF2FButton(): Boolean {
        return !HLGssVideoManager.gssSessionState.callCenterModeEnabled
    }

    /**
     * NONE falls to else and yields null, which getUserName turns into the anonymous name.
     */
    private fun getOwnerParticipant(taskField: TaskFieldType): StateParticipant? {
        return when (taskField) {
            TaskFieldType.LIVE, TaskFieldType.FROZEN -> HLGssVideoManager.getParticipantFromId(
                HLGssVideoManager.getReceiverId()
            )
            TaskFieldType.GHOP -> HLGssVideoManager.getParticipantFromId(
                HLGssVideoManager.gssSessionState.usePhotoInitiator
            )
            TaskFieldType.GHOD_NAVIGATION, TaskFieldType.GHOD_MARKUP -> HLGssVideoManager.getParticipantFromId(
                HLGssVideoManager.gssSessionState.docSharingPresenterParticipantId
            )
            TaskFieldType.SCREEN_SHARING -> HLGssVideoManager.getParticipantFromId(
                HLGssVideoManager.screenSharingState.value?.presenter
            )
            else -> null
        }
    }

    private fun getUserName(participant: StateParticipant?): String {
        val userName = participant?.name ?: ANONYMOUS_NAME
        // Example: a 20-character name becomes its first 15 characters plus an ellipsis, 16 in
        // total; a 16-character name is kept whole.
        return if (userName.length > MAX_NAME_LENGTH) userName.take(MAX_NAME_LENGTH - 1) + "\u2026" else userName
    }

    /**
     * The default thread mode runs handlers on the posting thread, and LiveData.setValue requires
     * the main thread, so these events must be posted there.
     */
    @Subscribe
    fun onParticipantUpdated(event: ParticipantUpdatedEvent) {
        Timber.d("onParticipantUpdated: $event")
        _participantsNeedsUpdate.value = true
    }

    @Subscribe
    fun onFeaturesUpdated(event: FeaturesUpdatedEvent) {
        Timber.d("onFeaturesUpdated: $event")
        _showFaceToFaceButton.value = shouldShowF2FButton()
    }

    fun shouldShowNoLiveFeedNotification(): Boolean {
        return shareState.value?.callQuality == HLCallQuality.Status.AUDIO_PLUS
    }

    fun onNewDialog() {
        _participantsNeedsUpdate.value = true
    }

    /**
     * Call after rebuilding the participant list so later changes can raise the flag again.
     */
    fun participantsUpdated() {
        _participantsNeedsUpdate.value = false
    }

    /**
     * Keeps the local participant only if the camera is available and remote ones only if the
     * local user is a co-host, then drops the AI bot. Sorting by a Boolean puts false first, so
     * the local participant ends last and the others keep their order.
     */
    fun getParticipantsForShareLiveVideo(): List<StateParticipant> {
        val participants = HLGssVideoManager.participants
        return participants.filter {
                if (it.participantId == HLGssVideoManager.localParticipant.participantId)
                    HLGssVideoManager.cameraStateMachine.cameraIsAvailable()
                else
                    HLGssVideoManager.localParticipant.isCoHost
            }
            .filter {
                it.participantId != HLGssVideoManager.getAiBotParticipantId()
            }
            .sortedBy { it.participantId == localParticipant.participantId }
    }

    /**
     * Null unless the task field is LIVE or FROZEN.
     */
    fun getCurrentLiveVideoOwnerId(): String? {
        if (HLGssVideoManager.taskFieldTypeLiveData.value != TaskFieldType.LIVE &&
            HLGssVideoManager.taskFieldTypeLiveData.value != TaskFieldType.FROZEN
        ) return null
        return HLGssVideoManager.getReceiverId()
    }

    fun getPreviousLiveVideoOwnerId(): String? {
        return HLGssVideoManager.gssSessionState.lastSharedVideo.receiver
    }

    /**
     * Forever-observers and the bus registration would otherwise keep this ViewModel reachable and
     * still updating after it is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
        HLGssVideoManager.taskFieldTypeLiveData.removeObserver(taskFieldTypeObserver)
        HLGssVideoManager.localRoleType.removeObserver(roleTypeObserver)
        HLGssVideoManager.callQuality.removeObserver(callQualityObserver)
        HLGssVideoManager.screenSharingState.removeObserver(screenShareObserver)

    }

    companion object {
        private const val ANONYMOUS_NAME = "Anonymous"
        private const val MAX_NAME_LENGTH = 16
    }

}
