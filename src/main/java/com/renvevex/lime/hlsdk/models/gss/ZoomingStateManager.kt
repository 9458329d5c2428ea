/*
 * Keeps a local view of the session's zoom setting and turns zoom requests into state commands for
 * the network. Requests from zoomIn, zoomOut and the reset path are clamped, built into a command
 * from the held session state, and sent through the network facade. None of these requests changes
 * the local flow. The flow changes only when a session state update arrives; that update also
 * makes a receiver with zoom support post the new level to its camera. The flow returns to
 * defaults when the session ends.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.ZoomingCapable
import com.renvevex.libballyhooj.gss.models.ZoomingState
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.ZoomingStateChangedListener
import com.renvevex.lime.hlsdk.events.SetCameraZoomEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ZoomingStateManager(
    private val networkFacade: GssNetworkFacade,
    private val gssSessionHolder: GssSessionHolder,
) : ZoomingStateChangedListener, OnGssSessionEndedListener {
    /**
     * Holds the default ZoomingState until the first session update arrives, and onSessionEnded
     * sets it back to that default.
     */
    private val _zoomingState: MutableStateFlow<ZoomingState> =
        MutableStateFlow(ZoomingState())
    val zoomingState: StateFlow<ZoomingState> = _zoomingState.asStateFlow()

    override fun onGssSessionStateUpdated(gssSessionState: GssSessionState) {
        Timber.d("onGssSessionStateUpdated")
        invalidateZoomingState(gssSessionState)
    }

    fun updateLocalCameraZoomingCapable(zoomingCapable: ZoomingCapable) {
        Timber.d("updateLocalCameraZoomingCapable: %s", zoomingCapable)
        // A null command means the session state produced nothing to send, so the call ends
        // without a network update.
        val commandYieldedState: GssStateCommand =
            gssSessionHolder.gssSessionState.buildUpdateZoomCapableCommand(
                networkFacade.localParticipant.participantId,
                zoomingCapable
            ) ?: return
        networkFacade.updateState(commandYieldedState)
    }

    /**
     * Resets the zoom value in the session state to 1.0 when the local user is the receiver.
     */
    fun resetLocalCameraZoomLevel() {
        Timber.d("resetLocalCameraZoomLevel")
        if (!allowToUpdateServerState()) return
        updateCameraZoomLevel(1.0f)
    }

    private fun allowToUpdateServerState(): Boolean {
        return networkFacade.localUserRoleType == RoleType.RECEIVER
    }

    fun zoomIn() {
        val currentState: ZoomingState = zoomingState.value
        if (!currentState.zoomingCapable.available) return
        // Example: value 1.0, step 0.5 and max 1.2 give 1.5, which is clamped to 1.2; the bounds
        // come from the receiver's capability.
        var nextZoomLevel: Float = currentState.zoomValue + currentState.zoomingCapable.step
        if (nextZoomLevel > currentState.zoomingCapable.max) {
            nextZoomLevel = currentState.zoomingCapable.max
        }
        updateCameraZoomLevel(nextZoomLevel)
    }

    fun zoomOut() {
        val currentState: ZoomingState = zoomingState.value
        if (!currentState.zoomingCapable.available) return
        // Mirrors zoomIn: value 1.2, step 0.5 and min 1.0 give 0.7, which is raised to 1.0.
        var nextZoomLevel: Float = currentState.zoomValue - currentState.zoomingCapable.step
        if (nextZoomLevel < currentState.zoomingCapable.min) {
            nextZoomLevel = currentState.zoomingCapable.min
        }
        updateCameraZoomLevel(nextZoomLevel)
    }

    private fun updateCameraZoomLevel(zoomLevel: Float) {
        Timber.d("updateRoleCameraZoomLevel: $zoomLevel")
        val commandYieldedState: GssStateCommand =
            gssSessionHolder.gssSessionState.buildUpdateZoomingValueCommand(
                zoomLevel
            ) ?: return
        networkFacade.updateState(commandYieldedState)
    }

    private fun invalidateZoomingState(gssSessionState: GssSessionState) {
        val zoomValue: Float = gssSessionState.zoomingValue
        // The capability comes from the receiver's participant entry; with no receiver id, or no
        // entry for that id, the default ZoomingCapable is kept.
        var zoomingCapable: ZoomingCapable = ZoomingCapable()
        gssSessionState.receiverId?.let {
            val receiverCapable: StateParticipant? = gssSessionState.stateParticipants[it]

            zoomingCapable = receiverCapable?.zoomingCapable ?: ZoomingCapable()
        }
        _zoomingState.value = ZoomingState(zoomingCapable, zoomValue)
        Timber.d("invalidateZoomingState: $zoomValue, $zoomingCapable")
        // Only the receiver posts, and only when its capability is available, so every other role
        // just updates the flow.
        if (networkFacade.localUserRoleType == RoleType.RECEIVER &&
            zoomingCapable.available
        ) {
            // The receiver applies the zoom to its local camera.
            EventBus.getDefault().post(SetCameraZoomEvent(zoomValue))
            Timber.d("during invalidate set local camera zoom: $zoomValue")
        }
    }

    override fun onSessionEnded() {
        _zoomingState.value = ZoomingState()
    }
}
