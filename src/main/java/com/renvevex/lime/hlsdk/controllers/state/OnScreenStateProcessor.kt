/*
 * Builds the display state of four bar buttons (freeze, swap camera, screen capture, zoom) from
 * the session state, local participant, camera state machine and zooming state. processState
 * rebuilds every button each time and carries over only the zoom menu's open flag from
 * previousState. processAction changes only that flag. Callers should pass the last returned state
 * back as previousState so that an open zoom menu survives the next rebuild.
 */
package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.ZoomingState
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.libballyhooj.utils.roundToOneDecimal
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.gss.CameraStateMachine
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import kotlin.math.abs

/**
 * Tolerance for treating the zoom min and max as equal: a range of 0.0001 or less hides the zoom
 * button.
 */
private const val FLOAT_EQUAL_DELTA = 0.0001f

/**
 * Zoom label used only until processState runs, which replaces it with the current zoom value.
 */
private const val ZOOM_BUTTON_DEFAULT_TEXT: String = "1.0x"

object OnScreenStateProcessor {
    data class OnScreenUiState(
        val freezeButtonUiState: BarButtonUiState = BarButtonUiState(true, true, true),
        val swapCameraButtonUiState: BarButtonUiState = BarButtonUiState(true, true, true),
        val screenCaptureButtonUiState: BarButtonUiState = BarButtonUiState(true, true, true),
        val zoomButtonUiState: BarButtonUiState = BarButtonUiState(true, true, false, ZOOM_BUTTON_DEFAULT_TEXT),
    )

    /**
     * isOn varies by button: freeze mirrors the session's frozen flag, zoom is always true, and
     * swap camera and screen capture are always false.
     */
    data class BarButtonUiState(
        val isShown: Boolean,
        val isOn: Boolean,
        val isExpandedMenuOpen: Boolean, // Right now this is relevant to only Zoom button
        val buttonText: String? = null
    )

    sealed interface Action {
        data object ZoomButtonClicked : Action
        data object CloseZoomLayout : Action
    }

    fun processState(
        gssSessionState: GssSessionState,
        localParticipant: StateParticipant,
        cameraStateMachine: CameraStateMachine,
        previousState: OnScreenUiState?,
        zoomingState: ZoomingState,
    ): OnScreenUiState {
        return OnScreenUiState(
            freezeButtonUiState = getFreezeButtonUiState(gssSessionState),
            swapCameraButtonUiState = getSwapCameraButtonUiState(cameraStateMachine),
            screenCaptureButtonUiState = getScreenCaptureButtonUiState(gssSessionState, localParticipant),
            zoomButtonUiState = getZoomButtonUiState(gssSessionState, zoomingState, previousState),
        )
    }

    /**
     * Neither action checks isShown, so a hidden zoom button can be flagged as open here until the
     * next processState clears the flag.
     */
    fun processAction(action: Action, previousState: OnScreenUiState): OnScreenUiState {
        return when (action) {
            Action.ZoomButtonClicked -> previousState.copy(zoomButtonUiState = previousState.zoomButtonUiState.copy(
                isExpandedMenuOpen = !previousState.zoomButtonUiState.isExpandedMenuOpen,
            ))
            Action.CloseZoomLayout -> previousState.copy(zoomButtonUiState = previousState.zoomButtonUiState.copy(
                isExpandedMenuOpen = false,
            ))
        }
    }

    private fun getZoomButtonUiState(
        gssSessionState: GssSessionState,
        zoomingState: ZoomingState,
        previousState: OnScreenUiState?
    ): BarButtonUiState {
        // With no previous state, the zoom menu starts closed.
        val zoomButtonUiState = previousState?.zoomButtonUiState ?: BarButtonUiState(true, true, false, ZOOM_BUTTON_DEFAULT_TEXT)

        val shouldShowZoomButton = shouldShowZoomButton(gssSessionState, zoomingState)
        // The menu stays open only while the button is shown, so hiding the button also closes the
        // menu and it does not reopen when the button comes back. The label is the rounded zoom
        // value followed by "x".
        return BarButtonUiState(
            isShown = shouldShowZoomButton,
            isOn = true,
            isExpandedMenuOpen = shouldShowZoomButton
                    && zoomButtonUiState.isExpandedMenuOpen,
            buttonText = "${zoomingState.zoomValue.roundToOneDecimal()}x"
        )
    }

    private fun getFreezeButtonUiState(gssSessionState: GssSessionState): BarButtonUiState {
        return BarButtonUiState(
            isShown = shouldShowFreezeButton(gssSessionState),
            isOn = gssSessionState.frozen,
            isExpandedMenuOpen = false,
        )
    }
    private fun getSwapCameraButtonUiState(cameraStateMachine: CameraStateMachine): BarButtonUiState {
        return BarButtonUiState(
            isShown = shouldShowSwapCameraButton(cameraStateMachine),
            isOn = false,
            isExpandedMenuOpen = false,
        )
    }

    private fun getScreenCaptureButtonUiState(
        gssSessionState: GssSessionState,
        localParticipant: StateParticipant
    ): BarButtonUiState {
        return BarButtonUiState(
            isShown = shouldShowScreenCaptureButton(gssSessionState, localParticipant),
            isOn = false,
            isExpandedMenuOpen = false,
        )
    }

    /**
     * Freeze is offered only in the LIVE and FROZEN task field types.
     */
    private fun shouldShowFreezeButton(gssSessionState: GssSessionState): Boolean {
        return when (gssSessionState.taskFieldType) {
            TaskFieldType.FROZEN,
            TaskFieldType.LIVE -> true
            else -> false
        }
    }

    /**
     * Zoom needs all three conditions: a LIVE task field, zooming available, and a real range. For
     * example, min 1.0 and max 1.0 hide the button.
     */
    private fun shouldShowZoomButton(gssSessionState: GssSessionState, zoomingState: ZoomingState): Boolean {
        return gssSessionState.taskFieldType == TaskFieldType.LIVE &&
                zoomingState.zoomingCapable.available &&
                abs(zoomingState.zoomingCapable.max - zoomingState.zoomingCapable.min) > FLOAT_EQUAL_DELTA
    }

    /**
     * The task field type is read from HLGssVideoManager's LiveData, not from the session state,
     * so it can differ from gssSessionState.taskFieldType. A null value there, or a null
     * shouldCameraBeOn, hides the button.
     */
    private fun shouldShowSwapCameraButton(cameraStateMachine: CameraStateMachine): Boolean {
        return cameraStateMachine.cameraIsAvailable() &&
                cameraStateMachine.shouldCameraBeOn.value == true &&
                cameraStateMachine.isReceiverRole() &&
                HLGssVideoManager.taskFieldTypeLiveData.value == TaskFieldType.LIVE
    }

    private fun shouldShowScreenCaptureButton(
        gssSessionState: GssSessionState,
        localParticipant: StateParticipant
    ): Boolean {
        return when (gssSessionState.taskFieldType) {
            // In these four types, visibility depends only on the screen_capture permission.
            TaskFieldType.LIVE,
            TaskFieldType.FROZEN,
            TaskFieldType.GHOD_MARKUP,
            TaskFieldType.GHOP -> HLPermissions.check("screen_capture")
            TaskFieldType.SCREEN_SHARING -> {
                // While someone is sharing, the presenter does not get the capture button; other
                // participants still need the permission.
                if(gssSessionState.screenSharing.isScreenSharing) {
                    gssSessionState.screenSharing.presenter != localParticipant.participantId
                            && HLPermissions.check("screen_capture")
                } else {
                    // When the field is in screen-sharing mode but no one is sharing, only the
                    // permission decides.
                    HLPermissions.check("screen_capture")
                }
            }
            else -> false
        }

    }
}
