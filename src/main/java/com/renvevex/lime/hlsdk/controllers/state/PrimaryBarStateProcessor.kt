/*
 * Builds the primary call action bar's display state: whether each of its seven buttons is shown,
 * switched on and has its expanded menu open. The state comes from a session snapshot, the local
 * participant, the camera and mic state machines, the open menu type and video readiness.
 * processState is the entry point; it calls one getter per button, and those getters combine the
 * private predicates below. Nothing is stored between calls, but the merge and camera checks also
 * read HLGssVideoManager. The result can therefore change even when the arguments are the same.
 */
package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.controllers.InCallMenuDialogType
import com.renvevex.lime.hlsdk.models.gss.CameraStateMachine
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.MicStateMachine

class PrimaryBarStateProcessor {

    companion object Factory {

        /**
         * Every button, live captions included, is shown, on and expanded here. This differs from
         * the PrimaryActionBarUiState defaults, which hide captions.
         */
        fun blankState() = PrimaryActionBarUiState(
            mainButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
            shareButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
            mergeButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
            participantButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
            cameraButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
            microphoneButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
            liveCaptionsButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true)
        )

        /**
         * openMenuType is a single value, so isExpandedMenuOpen is true for at most one button;
         * null leaves every menu closed. Live captions never expand whatever the menu type.
         */
        fun processState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateMachine,
            micStateMachine: MicStateMachine,
            openMenuType: InCallMenuDialogType?,
            videoSessionReady: Boolean
        ): PrimaryActionBarUiState {
            return PrimaryActionBarUiState(
                mainButtonUiState = getMainButtonUiState(gssSessionState, openMenuType, localParticipant),
                shareButtonUiState = getShareButtonUiState(gssSessionState, openMenuType, localParticipant),
                mergeButtonUiState = getMergeButtonUiState(gssSessionState, openMenuType, localParticipant, cameraStateMachine),
                participantButtonUiState = getParticipantButtonUiState(gssSessionState, openMenuType, localParticipant),
                cameraButtonUiState = getCameraButtonUiState(gssSessionState, openMenuType, localParticipant, cameraStateMachine),
                microphoneButtonUiState = getMicrophoneButtonUiState(gssSessionState, openMenuType, micStateMachine),
                liveCaptionsButtonUiState = getLiveCaptionsButtonUiState(gssSessionState, localParticipant, videoSessionReady)
            )
        }

        /**
         * The main button is always shown and never on; only its expanded flag varies, and it is
         * true for MAIN.
         */
        private fun getMainButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            localParticipant: StateParticipant
        ) = BarButtonUiState(
            isShown = true,
            isOn = false,
            isExpandedMenuOpen = openMenuType == InCallMenuDialogType.MAIN
        )

        /**
         * The button is always shown; it reads as on whenever the local role is anything other
         * than FACE_TO_FACE.
         */
        private fun getShareButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            localParticipant: StateParticipant
        ) = BarButtonUiState(
            isShown = true,
            isOn = isShareActive(gssSessionState, localParticipant),
            isExpandedMenuOpen = openMenuType == InCallMenuDialogType.SHARE
        )

        /**
         * Visibility and on state use different camera sources. Visibility checks
         * HLGssVideoManager's camera state machine inside shouldShowMergeButton, while isOn asks
         * the cameraStateMachine passed in.
         */
        private fun getMergeButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateMachine
        ) = BarButtonUiState(
            isShown = shouldShowMergeButton(gssSessionState, localParticipant),
            isOn = cameraStateMachine.isMergeActive(),
            isExpandedMenuOpen = openMenuType == InCallMenuDialogType.MERGE
        )

        /**
         * The participant button is never on; only co-host status and the session version decide
         * whether it appears.
         */
        private fun getParticipantButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            localParticipant: StateParticipant
        ) = BarButtonUiState(
            isShown = shouldShowParticipantButton(gssSessionState, localParticipant),
            isOn = false,
            isExpandedMenuOpen = openMenuType == InCallMenuDialogType.PARTICIPANT
        )

        /**
         * Comparing with true means a null shouldCameraBeOn value shows the camera as off.
         */
        private fun getCameraButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateMachine
        ) = BarButtonUiState(
            isShown = shouldShowCameraButton(gssSessionState, localParticipant, cameraStateMachine),
            isOn = cameraStateMachine.shouldCameraBeOn.value == true,
            isExpandedMenuOpen = openMenuType == InCallMenuDialogType.CAMERA
        )

        /**
         * A null micMenuAvailable or shouldMicBeOn value counts as false, which hides the button
         * or shows it as off.
         */
        private fun getMicrophoneButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            micStateMachine: MicStateMachine
        ) =  BarButtonUiState(
            isShown = micStateMachine.micMenuAvailable.value == true,
            isOn = micStateMachine.shouldMicBeOn.value == true,
            isExpandedMenuOpen = openMenuType == InCallMenuDialogType.MIC
        )

        private fun isShareActive(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
        ) = getRoleType(gssSessionState, localParticipant) != RoleType.FACE_TO_FACE

        private fun shouldShowMergeButton(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): Boolean {
            // With one participant or none, or with no available camera, merge is hidden before
            // the task field type is checked.
            if (gssSessionState.stateParticipants.size <= 1 || !HLGssVideoManager.cameraStateMachine.cameraIsAvailable()) return false
            // Each TaskFieldType value has its own branch and every branch returns. A new enum
            // value therefore needs a branch here, or the function has no return path.
            when (gssSessionState.taskFieldType) {
                TaskFieldType.LIVE, TaskFieldType.FROZEN -> {
                    // Example: three participants, camera available, FROZEN field, local role
                    // RECEIVER: the merge button is hidden. Any other role shows it.
                    return getRoleType(gssSessionState, localParticipant) != RoleType.RECEIVER
                }
                TaskFieldType.GHOP, TaskFieldType.GHOD_MARKUP-> {
                    return true
                }
                TaskFieldType.GHOD_NAVIGATION, TaskFieldType.SCREEN_SHARING, TaskFieldType.NONE -> {
                    return false
                }
            }
        }

        private fun shouldShowCameraButton(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateMachine
        ): Boolean {
            val isMergeButtonShow = shouldShowMergeButton(gssSessionState, localParticipant)
            // Camera and merge buttons never show together, because the camera needs merge hidden.
            // Example: two participants in a LIVE field with role RECEIVER hide merge, so the
            // camera shows if available. The FACE_TO_FACE test reads
            // HLGssVideoManager.localRoleType rather than getRoleType.
            return !isMergeButtonShow
                    && cameraStateMachine.cameraIsAvailable()
                    && (gssSessionState.taskFieldType == TaskFieldType.LIVE
                    || gssSessionState.taskFieldType == TaskFieldType.NONE
                    || HLGssVideoManager.localRoleType.value == RoleType.FACE_TO_FACE)
        }

        private fun shouldShowParticipantButton(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): Boolean {
            // Both conditions must hold: a co-host in a session whose version is 8 still gets no
            // participant button.
            return localParticipant.isCoHost && gssSessionState.version >= 9
        }

        private fun getRoleType(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): RoleType {
            // The role is looked up by the participant's id in the session state rather than taken
            // from the participant object itself.
            val localParticipantId = localParticipant.participantId
            return gssSessionState.getLocalRoleType(localParticipantId)
        }

        private fun getLiveCaptionsButtonUiState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            videoSessionReady: Boolean
        ): BarButtonUiState {
            // Captions appear only when the session enables them and the video session is ready.
            // The on state mirrors the participant's own captions flag, and the menu is always
            // closed.
            return BarButtonUiState(
                isShown = gssSessionState.liveCaptionsEnabled && videoSessionReady,
                isOn = localParticipant.isCaptionsEnabled,
                isExpandedMenuOpen = false
            )
        }
    }


    /**
     * All six defaults except live captions are shown, on and expanded; captions default to
     * hidden, off and closed.
     */
    data class PrimaryActionBarUiState(
        val mainButtonUiState: BarButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
        val shareButtonUiState: BarButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
        val mergeButtonUiState: BarButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
        val participantButtonUiState: BarButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
        val cameraButtonUiState: BarButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
        val microphoneButtonUiState: BarButtonUiState = BarButtonUiState(isShown = true, isOn = true, isExpandedMenuOpen = true),
        val liveCaptionsButtonUiState: BarButtonUiState = BarButtonUiState(isShown = false, isOn = false, isExpandedMenuOpen = false)
    )

    /**
     * Three independent flags per button, filled in by processState's getters or by the defaults
     * above.
     */
    data class BarButtonUiState(
        val isShown: Boolean,
        val isOn: Boolean,
        val isExpandedMenuOpen: Boolean
    )
}
