/*
 * Tracks the camera's inputs (permission, disable flag, role, task field, menu button, service
 * connection, photo capture, audio-plus mode, screen sharing, merge dialog) and derives four
 * observable LiveData outputs from them. Each setter stores its input and calls updateState, which
 * recomputes all four outputs and sends them with postValue, so observers receive them on the main
 * thread after the call returns. The task field type is read from
 * HLGssVideoManager.taskFieldTypeLiveData only when a recompute runs, so onTaskFieldTypeUpdated
 * has to be called when it changes. The merge dialog calls write the dialog flag synchronously
 * before recomputing, because the update methods read that flag directly.
 */
package com.renvevex.lime.hlsdk.models.gss

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType

import timber.log.Timber

class CameraStateMachine : OnGssSessionEndedListener {

    /**
     * Defaults to true, so the camera counts as permitted until setPermissionGranted(false) says
     * otherwise.
     */
    private var _permissionGranted: Boolean = true
    val permissionGranted: Boolean
        get() = _permissionGranted

    private var _cameraDisabled: Boolean = false
    val cameraDisabled: Boolean
        get() = _cameraDisabled


    private var _isScreenSharing = false
    val isScreenSharing: Boolean
        get() = _isScreenSharing

    fun setScreenSharing(screenSharing: Boolean) {
        _isScreenSharing = screenSharing
        updateState()
    }

    private var role: RoleType = RoleType.FACE_TO_FACE
    /**
     * Holds the menu-button choice made while in FACE_TO_FACE, so setRole can restore it when the
     * role returns to FACE_TO_FACE.
     */
    private var faceToFaceCameraOnPreference: Boolean = true
    private var cameraMenuButtonOn = true
    private var gssCameraOn = true
    private var videoStreamServiceConnected: Boolean = false
    private var isTakingGhopPhoto: Boolean = false
    private var cameraNeedsToTakeFrozenPicture = false
    private var isAudioPlusMode: Boolean = false

    /**
     * Written with value rather than postValue, so the update methods that read it straight
     * afterwards already see the new state.
     */
    private val _mergeDialogIsDisplayed = MutableLiveData<Boolean>(false)
    var mergeDialogIsDisplayed: LiveData<Boolean> = _mergeDialogIsDisplayed

    private val _shouldCameraBeOn = MutableLiveData<Boolean>(false) // true when we want to be capturing raw frames
    val shouldCameraBeOn: LiveData<Boolean> = _shouldCameraBeOn
    private val _shouldBeSendingFramesThroughVideoService = MutableLiveData<Boolean>(false) // true when we want HLVideoStreamService (GSS) to send our frames to other GSS participants
    val shouldBeSendingFramesThroughVideoService: LiveData<Boolean> = _shouldBeSendingFramesThroughVideoService
    private val _shouldGssCameraBeOn = MutableLiveData(false)
    val shouldGssCameraBeOn: LiveData<Boolean> = _shouldGssCameraBeOn
    private val _cameraMenuAvailable = MutableLiveData(true)
    val cameraMenuAvailable: LiveData<Boolean> = _cameraMenuAvailable

    override fun toString(): String {
        return """
            permissionGranted: ${_permissionGranted}
            cameraDisabled: ${_cameraDisabled}
            role: ${role}
            faceToFaceCameraOnPreference: ${faceToFaceCameraOnPreference}
            cameraMenuButtonOn: ${cameraMenuButtonOn}
            gssCameraOn: ${gssCameraOn}
            videoStreamServiceConnected: ${videoStreamServiceConnected}
            isTakingGhopPhoto: ${isTakingGhopPhoto}
            cameraNeedsToTakeFrozenPicture: ${cameraNeedsToTakeFrozenPicture}
            isAudioPlusMode: ${isAudioPlusMode}
            isScreenSharing: ${_isScreenSharing}
            shouldCameraBeOn: ${_shouldCameraBeOn.value}
            shouldBeSendingFramesThroughVideoService: ${_shouldBeSendingFramesThroughVideoService.value}
            shouldGssCameraBeOn: ${_shouldGssCameraBeOn.value}
            cameraMenuAvailable: ${_cameraMenuAvailable.value}
        """.trimIndent()
    }

    private fun updateState() {
        updateShouldCameraBeOn()
        updateShouldBeSendingFramesThroughVideoService()
        updateShouldGssCameraBeOn()
        updateCameraMenuAvailable()
    }

    /**
     * All conditions must hold. Example: permission granted, camera enabled, no audio-plus, role
     * FACE_TO_FACE outside GHOD_NAVIGATION, service connected, menu on and no screen sharing gives
     * true; turning screen sharing on flips it to false.
     */
    private fun updateShouldCameraBeOn() {
        val newShouldCameraBeOn = cameraIsAvailable() &&
                !isTakingGhopPhoto && doesRoleAndTaskFieldAllowCamera() &&
                videoStreamServiceConnected && cameraMenuButtonOn && !isScreenSharing

        _shouldCameraBeOn.postValue(newShouldCameraBeOn)
    }

    private fun updateShouldBeSendingFramesThroughVideoService() {
        // Frames may go out only while the service is connected and the dialog value is exactly
        // false.
        val shouldBeSendingFramesThroughVideoService = videoStreamServiceConnected && mergeDialogIsDisplayed.value == false // rawFramesAllowed
        // Frames come either from the camera path, which uses the capture gates without the
        // screen-sharing exclusion, or from screen sharing alone. Example: while sharing, with the
        // service connected and no dialog, this stays true even though shouldCameraBeOn is false.
        val newShouldBeSendingThroughVideoService = (cameraIsAvailable() &&
                !isTakingGhopPhoto && doesRoleAndTaskFieldAllowCamera() &&
                cameraMenuButtonOn && shouldBeSendingFramesThroughVideoService) ||
                (isScreenSharing && shouldBeSendingFramesThroughVideoService)
        _shouldBeSendingFramesThroughVideoService.postValue(newShouldBeSendingThroughVideoService)
    }

    private fun updateShouldGssCameraBeOn() {
        // Ignores role, task field and service connection: only sharing, availability, the menu
        // button and a closed merge dialog count.
        val newShouldGssCameraBeOn = !isScreenSharing && cameraIsAvailable() && cameraMenuButtonOn && mergeDialogIsDisplayed.value == false
        _shouldGssCameraBeOn.postValue(newShouldGssCameraBeOn)
    }

    private fun updateCameraMenuAvailable() {
        // Screen sharing keeps the menu available even when the camera itself is unavailable, for
        // example in audio-plus mode.
        val newCameraMenuAvailable = isScreenSharing || (cameraIsAvailable() && doesRoleAndTaskFieldAllowCamera())
        _cameraMenuAvailable.postValue(newCameraMenuAvailable)
    }

    fun cameraIsAvailable(): Boolean {
        return _permissionGranted && !_cameraDisabled && !isAudioPlusMode
    }

    /**
     * Unlike cameraIsAvailable, this ignores audio-plus mode.
     */
    fun cameraCanTakePhoto(): Boolean {
        return _permissionGranted && !_cameraDisabled
    }

    fun isReceiverRole(): Boolean {
        return role == RoleType.RECEIVER
    }

    /**
     * GHOD_NAVIGATION blocks the camera for every role. A RECEIVER gets the camera in LIVE only if
     * it is available, in FROZEN only while a frozen picture is still needed, and in any other
     * task field only while a merge dialog is open. All other roles only need the camera to be
     * available.
     */
    private fun doesRoleAndTaskFieldAllowCamera(): Boolean {
        if (HLGssVideoManager.taskFieldTypeLiveData.value == TaskFieldType.GHOD_NAVIGATION) return false
        val doesRoleAndTaskFieldAllowCamera = when (role) {
            RoleType.RECEIVER -> {
                if (HLGssVideoManager.taskFieldTypeLiveData.value == TaskFieldType.LIVE) {
                    cameraIsAvailable()
                } else if (HLGssVideoManager.taskFieldTypeLiveData.value == TaskFieldType.FROZEN) {
                    cameraNeedsToTakeFrozenPicture
                } else if (_mergeDialogIsDisplayed.value == true) {
                    true
                } else {
                    false
                }
            }
            else -> cameraIsAvailable()
        }
        return doesRoleAndTaskFieldAllowCamera
    }

    fun setPermissionGranted(permissionGranted: Boolean) {
        _permissionGranted = permissionGranted
        updateState()
    }

    fun setCameraDisabled(disabled: Boolean) {
        _cameraDisabled = disabled
        updateState()
    }

    /**
     * Stores nothing and only forces a recompute of the outputs.
     */
    fun setParticipantCameraOn() {
        updateState()
    }

    fun setIsTakingGhopPhoto(isTakingPhoto: Boolean) {
        // Recomputes only on an actual change, so repeated calls with the same value post nothing.
        if (isTakingGhopPhoto != isTakingPhoto) {
            isTakingGhopPhoto = isTakingPhoto
            updateState()
        }
    }

    /**
     * setRole gets localRoleType as the previous role, so switching from a non-HELPER local role
     * to HELPER cancels any merge. Outside FACE_TO_FACE, the menu button turns on for RECEIVER or
     * SOURCE_PREVIEW. It stays as it is when the role mode is unchanged, unless the new role is a
     * HELPER that differs from the local role in a LIVE task field. In every other case it turns
     * off. Example: sameRoleMode true, HELPER, local RECEIVER, LIVE gives off.
     */
    fun onRoleModeChanged(sameRoleMode: Boolean, roleType: RoleType, localRoleType: RoleType) {
        setRole(roleType, localRoleType)
        if (roleType != RoleType.FACE_TO_FACE) {
            when {
                roleType == RoleType.RECEIVER || role == RoleType.SOURCE_PREVIEW -> {
                    setCameraMenuButtonOn(true)
                }
                sameRoleMode && (roleType != RoleType.HELPER || roleType == localRoleType || HLGssVideoManager.taskFieldTypeLiveData.value != TaskFieldType.LIVE) -> Unit
                else -> {
                    setCameraMenuButtonOn(false)
                }
            }
        }
    }

    /**
     * Entering HELPER from another role cancels the merge, which closes the dialog and turns the
     * menu off. RECEIVER force-closes the dialog, and FACE_TO_FACE restores the saved menu
     * preference. updateState runs last, so the outputs reflect the new role.
     */
    fun setRole(roleType: RoleType, previousRole: RoleType = role) {
        role = roleType
        if (role == RoleType.HELPER && previousRole != RoleType.HELPER) {
            onMergeCanceled()
        }
        if (role == RoleType.RECEIVER) {
            _mergeDialogIsDisplayed.value = false // just in case
        }
        if (role == RoleType.FACE_TO_FACE) {
            setCameraMenuButtonOn(faceToFaceCameraOnPreference)
        }
        updateState()
    }

    /**
     * Only FROZEN changes stored state: it marks a frozen picture as needed for a RECEIVER and
     * clears the flag for any other role. Other task fields keep the flag as it was and only
     * recompute.
     */
    fun onTaskFieldTypeUpdated() {
        when (HLGssVideoManager.taskFieldTypeLiveData.value) {
            TaskFieldType.FROZEN -> {
                cameraNeedsToTakeFrozenPicture = role == RoleType.RECEIVER
            }
            else -> {}
        }
        updateState()
    }

    fun setVideoStreamServiceConnected(connected: Boolean) {
        videoStreamServiceConnected = connected
        updateState()
    }

    fun setCameraMenuButtonOn(cameraMenuButtonOn: Boolean) {
        Timber.d("ANDRSDK-1177 setCameraMenuButtonOn: %s", cameraMenuButtonOn)
        Thread.dumpStack()
        this.cameraMenuButtonOn = cameraMenuButtonOn
        // Only FACE_TO_FACE saves the choice as the preference, so changes made in other roles
        // leave it intact.
        if (role == RoleType.FACE_TO_FACE) {
            faceToFaceCameraOnPreference = cameraMenuButtonOn
        }
        updateState()
    }

    /**
     * Resets the inputs and posts default outputs, then the final setScreenSharing(false)
     * recomputes from the reset inputs. faceToFaceCameraOnPreference is not reset, so it carries
     * into the next session.
     */
    override fun onSessionEnded() {
        _permissionGranted = true
        _cameraDisabled = false
        role =RoleType.FACE_TO_FACE
        cameraMenuButtonOn = true
        gssCameraOn = true
        videoStreamServiceConnected = false
        isTakingGhopPhoto = false
        cameraNeedsToTakeFrozenPicture = false

        _mergeDialogIsDisplayed.postValue(false)
        _shouldCameraBeOn.postValue(false)
        _shouldBeSendingFramesThroughVideoService.postValue(false)
        _shouldGssCameraBeOn.postValue(false)
        _cameraMenuAvailable.postValue(true)
        isAudioPlusMode = false
        setScreenSharing(false)
    }

    fun onMergeTurnedOff() {
        _mergeDialogIsDisplayed.value = false
        setCameraMenuButtonOn(false)
        updateState()
    }

    /**
     * While the dialog is shown, frame sending and the GSS camera flag are off. It also lets a
     * RECEIVER keep camera capture outside LIVE and FROZEN.
     */
    fun onMergeRequested() {
        _mergeDialogIsDisplayed.value = true
        setCameraMenuButtonOn(true)
    }

    /**
     * Reads the last delivered value of shouldCameraBeOn, so it does not yet see a value that
     * postValue still has pending.
     */
    fun isMergeActive(): Boolean {
        return role == RoleType.HELPER &&
                _shouldCameraBeOn.value == true &&
                _mergeDialogIsDisplayed.value != true
    }

    /**
     * Closing the dialog without touching the menu lets frame sending resume with the camera
     * settings from before.
     */
    fun onMergeConfirmed() {
        _mergeDialogIsDisplayed.value = false
        updateState()
    }

    fun onMergeCanceled() {
        _mergeDialogIsDisplayed.value = false
        setCameraMenuButtonOn(false)
    }

    fun setIsAudioPlusMode(isAudioPlusMode: Boolean) {
        this.isAudioPlusMode = isAudioPlusMode
        updateState()
    }
}
