/*
 * Keeps the session flashlight state, meaning whether a flashlight is available and whether it
 * should be on, and applies it on the RECEIVER device by posting SetFlashlightEvent. When the
 * session schema version is at least MIN_SUPPORT_SCHEMA_VERSION, local changes go out as state
 * commands through networkFacade and come back through onGssSessionStateUpdated. Below that
 * version, the values are kept in local fields and applied at once. Either way,
 * invalidateFlashlightState derives the published StateFlow and the event.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.FlashlightState
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.FlashlightStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.events.SetFlashlightEvent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

internal class FlashlightStateManager(
    private val networkFacade: GssNetworkFacade,
    private val gssSessionHolder: GssSessionHolder,
) : FlashlightStateChangedListener, OnGssSessionEndedListener {

    private val _flashlightState = MutableStateFlow(FlashlightState())
    val flashlightState: StateFlow<FlashlightState> = _flashlightState.asStateFlow()

    private var localFlashLightAvailable: Boolean = false
    private var localFlashLightOn: Boolean = false

    /**
     * Only a RECEIVER may change the on-state unless force is set; calls from other roles are
     * ignored.
     */
    fun updateGlobalSessionFlashlightOn(flashlightOn: Boolean, force: Boolean) {
        if (force || networkFacade.localUserRoleType == RoleType.RECEIVER) {
            Timber.d("updateGlobalSessionFlashlightOn: $flashlightOn, force: $force")
            if (isSchemaSupportFlashlight()) {
                sendGssFlashlightStateUpdated(flashlightOn)
            } else {
                localFlashLightOn = flashlightOn
                invalidateFlashlightState(gssSessionHolder.gssSessionState)
            }
        }
    }

    override fun onSessionEnded() {
        _flashlightState.value = FlashlightState()
    }

    override fun onGssSessionStateUpdated(gssSessionState: GssSessionState) {
        invalidateFlashlightState(gssSessionState)
    }

    fun updateLocalCameraFlashlightCapable(flashLightAvailable: Boolean) {
        Timber.d("updateLocalCameraFlashlightCapable: $flashLightAvailable")
        if (isSchemaSupportFlashlight()) {
            sendGssLocalFlashlightCapable(flashLightAvailable)
        } else {
            localFlashLightAvailable = flashLightAvailable
            invalidateFlashlightState(gssSessionHolder.gssSessionState)
        }
    }

    private fun sendGssLocalFlashlightCapable(flashLightAvailable: Boolean) {
        val localParticipant = networkFacade.localParticipant
        val command = gssSessionHolder.gssSessionState.buildUpdateFlashlightAvailableCommand(
            localParticipant.participantId,
            flashLightAvailable
        )
        // A null command sends nothing.
        if (command != null) {
            networkFacade.updateState(command)
        }
    }

    private fun sendGssFlashlightStateUpdated(flashlightOn: Boolean) {
        val command = gssSessionHolder.gssSessionState.buildUpdateFlashlightOnCommand(
            networkFacade.localParticipant.participantId,
            flashlightOn
        )
        if (command != null) {
            networkFacade.updateState(command)
        }
    }

    /**
     * Example: task field LIVE, a receiver entry reporting a flashlight, and session flashlightOn
     * true give available and on. The same inputs in any other task field give false for both.
     */
    private fun invalidateFlashlightState(gssSessionState: GssSessionState) {
        // compute available
        val taskFieldType = gssSessionState.taskFieldType
        val flashLightAvailable = if (isSchemaSupportFlashlight(gssSessionState)) {
            // Availability comes from the receiver's participant entry. A missing entry for
            // receiverId, or a null flag, counts as unavailable.
            gssSessionState.stateParticipants[gssSessionState.receiverId]?.isFlashlightAvailable
                ?: false
        } else {
            // Without schema support, only the local device's capability counts, and only when it
            // holds the RECEIVER role.
            localFlashLightAvailable && networkFacade.localUserRoleType == RoleType.RECEIVER
        }

        val available = (taskFieldType == TaskFieldType.LIVE || taskFieldType == TaskFieldType.FROZEN) && flashLightAvailable

        // compute turn-on
        val turnOn = available && if (isSchemaSupportFlashlight(gssSessionState)) {
            gssSessionState.flashlightOn
        } else {
            localFlashLightOn
        }

        val newState = FlashlightState(available, turnOn)
        _flashlightState.value = newState
        Timber.d("invalidateFlashlightState turn-on: $turnOn, available: $available")
        // Non-receivers always get an off event, so only the receiver's device follows the
        // computed turnOn.
        if (networkFacade.localUserRoleType == RoleType.RECEIVER) {
            EventBus.getDefault().post(SetFlashlightEvent(turnOn))
            Timber.d("Apply locally flashlight on value: $turnOn")
        } else {
            EventBus.getDefault().post(SetFlashlightEvent(false))
            Timber.d("Turn-off local flashlight")
        }
    }

    /**
     * Defaults to the holder's current state. invalidateFlashlightState passes the state it was
     * given, so both of its checks use the same version.
     */
    private fun isSchemaSupportFlashlight(gssSessionState: GssSessionState = gssSessionHolder.gssSessionState) =
        gssSessionState.version >= MIN_SUPPORT_SCHEMA_VERSION
}
