/*
 * Extends schema 14 state with a call-wide flashlight flag and zoom value, plus per-participant
 * flashlight availability and zoom capability. Incoming role-level commands reach
 * applyGssStateCommand, and participant commands reach handleParticipantStateChange. Each first
 * defers to the superclass and only inspects the command when the superclass reports it unhandled.
 * Handled changes write the private holders or StateParticipant entries, then fire the zooming or
 * flashlight listener with this state. The build methods produce outgoing UPDATE commands whose
 * paths match the ones the handlers look for, and handleRoleUpdate resyncs both holders from role.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.gss.models.ZoomingCapable
import com.renvevex.libballyhooj.utils.roundToOneDecimal

import java.util.Collections

import timber.log.Timber

/**
 * Only the first constructor passes this to the superclass; subclasses supply their own number
 * through the second constructor.
 */
private const val SCHEMA_VERSION: Int = 16

/**
 * Adds state for zooming the live image and for the flashlight.
 * */
open class GssSessionStateSchema16 : GssSessionStateSchema14 {

    // Whether the flashlight is currently on
    private var flashlightOnHolder = false
    /**
     * Backed by a private holder, so only the handlers in this class change it, and outside code
     * sees a read-only value.
     */
    override val flashlightOn: Boolean get() {
        return flashlightOnHolder
    }

    // Current zooming value of the live video stream
    private var zoomingValueHolder = 0f
    override val zoomingValue: Float get() {
        return zoomingValueHolder
    }

    /**
     * Creates a version 16 state, and flashlightOn and zoomingCurrent seed the holders after the
     * superclass has set up the shared fields.
     */
    constructor(
        docSharing: DocSharing,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality,
        screenSharing: ScreenSharing,
        lastSharedVideo: LastSharedVideo,
        flashlightOn: Boolean,
        zoomingCurrent: Float
    ) : super(
        SCHEMA_VERSION,
        docSharing,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures,
        maxParticipantAllowed,
        callQuality,
        screenSharing,
        lastSharedVideo
    ) {
        flashlightOnHolder = flashlightOn
        zoomingValueHolder = zoomingCurrent
    }

    /**
     * Forwards the caller's version, so subclasses such as schema 17 can reuse this setup with
     * their own schema number.
     */
    constructor(
        version: Int,
        docSharing: DocSharing,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality,
        screenSharing: ScreenSharing,
        lastSharedVideo: LastSharedVideo,
        flashlightOn: Boolean,
        zoomingCurrent: Float
    ) : super(
        version,
        docSharing,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures,
        maxParticipantAllowed,
        callQuality,
        screenSharing,
        lastSharedVideo
    ) {
        flashlightOnHolder = flashlightOn
        zoomingValueHolder = zoomingCurrent
    }

    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        var ret = super.handleParticipantStateChange(listeners, brokenPath, command)
        // a zero result means the super call already handled this command,
        //  so only look at it otherwise.
        if (ret != 0) {
            // check if the command is for updating one of our values
            if (brokenPath.size > 2) {
                // Only UPDATE operations are acted on. Index 1 of brokenPath is used as the
                // participant id and index 2 as the field name, matching the
                // participants/<id>/<field> paths built below.
                if (command.stateOperation == StateOperation.UPDATE) {
                    when (brokenPath[2]) {
                        "flashlight_available" -> {
                            // the value should be a boolean
                            val available = booleanParameter(command.parameters)
                            // An id missing from stateParticipants changes nothing, yet the
                            // listener below still fires and the command still counts as handled.
                            updateStateParticipantFlashlightAvailable(brokenPath[1], available)
                            listeners.flashlightStateChangedListener.onGssSessionStateUpdated(this)
                            ret = 0
                        }

                        "zooming_capable" -> {
                            // the value will be a map
                            val map = command.parameters as Map<String, Any>
                            // Parameters that are not a Map throw ClassCastException at the cast
                            // above, and the !! throws a NullPointerException if the deserializer
                            // returns null for this map.
                            val zoomingCapable = GssSessionStateDeserializer.deserializeZoomingCapable(map)!!
                            updateStateParticipantZoomingCapable(brokenPath[1], zoomingCapable)
                            listeners.zoomingStateChangedListener.onGssSessionStateUpdated(this)
                            ret = 0
                        }
                    }
                }
            }
        }

        // Unknown field names, non-UPDATE operations and paths with three or fewer segments leave
        // the superclass's nonzero result unchanged.
        return ret
    }

    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners,
        command: MetaDataStateCommand
    ): Int {
        // A negative superRet means no ancestor handled the path. Any other value makes this
        // method return 0 without looking at the path.
        val superRet = super.applyGssStateCommand(listeners, command)
        var ret = 0
        if (superRet < 0) {
            when (command.command.path) {
                "role/params/zooming_value" -> {
                    val zoomingValue =
                        GssSessionStateDeserializer.getFloatValue(command.command.parameters, 1.0f)
                    Timber.d("Zooming value: $zoomingValue")
                    // The holder is written before the listener fires, so listeners that read
                    // zoomingValue from this state see the new value.
                    zoomingValueHolder = zoomingValue
                    listeners.zoomingStateChangedListener.onGssSessionStateUpdated(this)
                }
                "role/params/flashlight_on" -> {
                    val flashlightOn = booleanParameter(command.command.parameters)
                    flashlightOnHolder = flashlightOn
                    listeners.flashlightStateChangedListener.onGssSessionStateUpdated(this)
                }
                else -> ret = -1
            }
        }
        // Returning -1 tells subclasses such as schema 17 that the path is still unknown, so they
        // try their own paths.
        return ret
    }

    private fun updateStateParticipantFlashlightAvailable(
        participantId: String,
        available: Boolean
    ) {
        // Participants not present in the map are skipped silently.
        stateParticipants[participantId]?.let {
            it.isFlashlightAvailable = available
        }
    }

    private fun updateStateParticipantZoomingCapable(
        participantId: String,
        zoomingCapableIn: ZoomingCapable
    ) {
        stateParticipants[participantId]?.let {
            it.zoomingCapable = zoomingCapableIn
        }
    }

    /**
     * Builds the outgoing counterpart to the flashlight_available branch above, with the boolean
     * wrapped in a one-element list.
     */
    override fun buildUpdateFlashlightAvailableCommand(
        participantId: String,
        flashlightAvailable: Boolean
    ): GssStateCommand {
        return GssStateCommand(
            "participants/$participantId/flashlight_available",
            StateOperation.UPDATE,
            listOf(flashlightAvailable)
        )
    }

    override fun buildUpdateZoomCapableCommand(
        participantId: String,
        zoomingCapable: ZoomingCapable
    ): GssStateCommand {
        // The four ZoomingCapable fields go into a map under the keys min, max, available and
        // step.
        val map: MutableMap<String, Any> = HashMap()
        map["min"] = zoomingCapable.min
        map["max"] = zoomingCapable.max
        map["available"] = zoomingCapable.available
        map["step"] = zoomingCapable.step

        // Wrapped as unmodifiable, so holders of the command cannot alter the parameters after it
        // is built.
        return GssStateCommand(
            "participants/$participantId/zooming_capable",
            StateOperation.UPDATE,
            Collections.unmodifiableMap(map)
        )
    }

    override fun buildUpdateFlashlightOnCommand(
        participantId: String,
        flashlightOn: Boolean
    ): GssStateCommand {
        // Uses the role-level path that applyGssStateCommand matches to set flashlightOnHolder.
        return GssStateCommand(
            "role/params/flashlight_on",
            StateOperation.UPDATE,
            listOf(flashlightOn)
        )
    }

    override fun buildUpdateZoomingValueCommand(zoomingValue: Float): GssStateCommand {
        // Rounded through roundToOneDecimal before sending, so the sent value can differ from the
        // local input.
        val rounded = zoomingValue.roundToOneDecimal()
        return GssStateCommand(
            "role/params/zooming_value",
            StateOperation.UPDATE,
            listOf(rounded)
        )
    }

    override fun handleRoleUpdate(listeners: GssStateChangedListeners) {
        // Superclass handling runs first. Then each holder is copied from role, and its listener
        // fires only after that holder is set.
        super.handleRoleUpdate(listeners)

        // notify everyone that the zooming state and flashlight states have changed
        zoomingValueHolder = role.zoomingValue
        listeners.zoomingStateChangedListener.onGssSessionStateUpdated(this)

        flashlightOnHolder = role.flashlightOn
        listeners.flashlightStateChangedListener.onGssSessionStateUpdated(this)
    }

    override fun onTaskFieldChanged(listeners: GssStateChangedListeners) {
        super.onTaskFieldChanged(listeners)

        // Only the flashlight listener is notified here; the zooming listener is not.
        listeners.flashlightStateChangedListener.onGssSessionStateUpdated(this)
    }
}
