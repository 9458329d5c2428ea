/*
 * Turns a session state, the local participant, the camera state and a content-sharing flag into
 * one immutable UI state for the audio-plus source selection view. All work runs through the
 * companion object's processState, which looks up the local participant's role and combines it
 * with the call quality status, photo mode and camera-disabled flag. An optional isShown value
 * overrides the computed visibility of both the view and its no-shared-content frame. blankState
 * gives a default with every flag false. No state is kept between calls, so each result depends
 * only on its arguments.
 */
package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.SourceSelectionTextMode.AUDIO_PLUS_OFF_HELPER
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.SourceSelectionTextMode.AUDIO_PLUS_OFF_RECEIVER
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.SourceSelectionTextMode.AUDIO_PLUS_ON_HELPER
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.SourceSelectionTextMode.AUDIO_PLUS_ON_RECEIVER
import com.renvevex.lime.hlsdk.models.gss.CameraStateMachine

/**
 * The responsibility of this class is to output the [AudioPlusSourceSelectionUiState] given the [GssSessionState], [StateParticipant]
 * [CameraStateMachine], and isShown. If isShown is provided, then it overrides any other computed logic for preview shown
 * state.
 */
class AudioPlusSourceSelectionStateProcessor {

    /**
     * Stateless, so callers can use processState directly on the class without an instance.
     */
    companion object Factory {

        /**
         * Every flag is false and the text mode is AUDIO_PLUS_OFF_HELPER, so the view starts
         * hidden until processState runs.
         */
        fun blankState(): AudioPlusSourceSelectionUiState {
            return AudioPlusSourceSelectionUiState(
                isShown = false,
                isShowStartVideoButtonShown = false,
                isCameraDisabled = false,
                sourceSelectionTextMode = AUDIO_PLUS_OFF_HELPER,
                isBackgroundTransparent = false,
                isShowNoSharedContentFrame = false,
                isTakePhotoPrimaryButton = false
            )
        }

        /**
         * The text mode depends on call quality and role. Visibility comes from the isShown
         * override or from role and sharing. The remaining flags read directly from the session,
         * the role and the camera state.
         */
        fun processState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            cameraStateMachine: CameraStateMachine,
            isContentBeingShared: Boolean,
            isShown: Boolean?
        ): AudioPlusSourceSelectionUiState {
            // There are only 2 scenarios for this view
            val textMode = if (gssSessionState.callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
                // This when has no else branch, so each RoleType value must be listed, and a new
                // role must be mapped here and in the branch below.
                when (getRoleType(gssSessionState, localParticipant)) {
                    // Only HELPER gets the helper text; every other role falls back to the
                    // receiver variant.
                    RoleType.HELPER -> AUDIO_PLUS_ON_HELPER
                    RoleType.RECEIVER -> AUDIO_PLUS_ON_RECEIVER
                    RoleType.OBSERVER -> AUDIO_PLUS_ON_RECEIVER
                    RoleType.FACE_TO_FACE -> AUDIO_PLUS_ON_RECEIVER
                    RoleType.SOURCE_PREVIEW -> AUDIO_PLUS_ON_RECEIVER
                    RoleType.TEACHER, RoleType.GUEST_TEACHER, RoleType.GUEST_HOST, RoleType.RECEPTION,
                    RoleType.BROADCASTER, RoleType.CAPTURER -> AUDIO_PLUS_ON_RECEIVER
                }
            } else {
                when (getRoleType(gssSessionState, localParticipant)) {
                    RoleType.HELPER -> AUDIO_PLUS_OFF_HELPER
                    RoleType.RECEIVER -> AUDIO_PLUS_OFF_RECEIVER
                    RoleType.OBSERVER -> AUDIO_PLUS_OFF_RECEIVER
                    RoleType.FACE_TO_FACE -> AUDIO_PLUS_OFF_RECEIVER
                    RoleType.SOURCE_PREVIEW -> AUDIO_PLUS_OFF_RECEIVER
                    RoleType.TEACHER, RoleType.GUEST_TEACHER, RoleType.GUEST_HOST, RoleType.RECEPTION,
                    RoleType.BROADCASTER, RoleType.CAPTURER -> AUDIO_PLUS_OFF_RECEIVER
                }
            }
            // Holds a pair of (view shown, no-shared-content frame shown); the override sets both
            // to the same value.
            val actualShownStatus = if (isShown != null) {
                // Override everything with override value.
                val computedShowFromGssState = isShown
                computedShowFromGssState to computedShowFromGssState
            } else {
                // The base condition is false while content is being shared or the local role is
                // FACE_TO_FACE.
                val preShownStatus =
                    !isContentBeingShared && getRoleType(gssSessionState, localParticipant) != RoleType.FACE_TO_FACE
                // Visibility also requires HELPER or RECEIVER. For example, an OBSERVER with
                // nothing shared gets preShownStatus true but showStatus false, so the view stays
                // hidden while the no-content frame flag stays true.
                val showStatus = preShownStatus &&
                        (getRoleType(
                            gssSessionState,
                            localParticipant
                        ) == RoleType.HELPER || getRoleType(
                            gssSessionState,
                            localParticipant
                        ) == RoleType.RECEIVER)

                val showNoContentFrameStatus = preShownStatus
                showStatus to showNoContentFrameStatus
            }

            // The start-video button requires all three: call quality is not AUDIO_PLUS, the role
            // is RECEIVER, and the camera is not disabled. The photo button is primary only for
            // RECEIVER.
            return AudioPlusSourceSelectionUiState(
                isShown = actualShownStatus.first,
                isShowStartVideoButtonShown = gssSessionState.callQuality.status != HLCallQuality.Status.AUDIO_PLUS &&
                        getRoleType(
                    gssSessionState,
                    localParticipant
                ) == RoleType.RECEIVER && !cameraStateMachine.cameraDisabled,
                isCameraDisabled = cameraStateMachine.cameraDisabled,
                sourceSelectionTextMode = textMode,
                isBackgroundTransparent = gssSessionState.photoMode == PhotoMode.PHOTO_MODE_GHOP,
                isShowNoSharedContentFrame = actualShownStatus.second,
                isTakePhotoPrimaryButton = getRoleType(gssSessionState, localParticipant) == RoleType.RECEIVER
            )
        }

        /**
         * Each call asks the session state again using the participant's id; processState repeats
         * this lookup several times per run.
         */
        private fun getRoleType(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): RoleType {
            return gssSessionState.getLocalRoleType(localParticipant.participantId)
        }
    }

    /**
     * One immutable snapshot for the view, produced only by blankState or processState.
     */
    data class AudioPlusSourceSelectionUiState(
        val isShown: Boolean,
        val isShowStartVideoButtonShown: Boolean,
        val isCameraDisabled: Boolean,
        val sourceSelectionTextMode: SourceSelectionTextMode,
        val isBackgroundTransparent: Boolean,
        val isShowNoSharedContentFrame: Boolean,
        val isTakePhotoPrimaryButton: Boolean
    )

    /**
     * Combines whether audio-plus is on with whether the local role is HELPER or any other role.
     */
    enum class SourceSelectionTextMode {
        AUDIO_PLUS_OFF_RECEIVER,
        AUDIO_PLUS_ON_RECEIVER,
        AUDIO_PLUS_OFF_HELPER,
        AUDIO_PLUS_ON_HELPER
    }
}
