/*
 * Adds a call-wide live caption language and a per-participant captions-enabled flag on top of
 * schema 16. As in the parent, each incoming command goes to the superclass first. This class only
 * acts on paths the superclass left unhandled: live_captions_language at call level and
 * captions_enabled under a participant. Both paths update state and then fire the live captions
 * listener with this object. Whether captions are offered at all is read from the features list.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

import timber.log.Timber

private const val SCHEMA_VERSION: Int = 17

/**
 * Adds support for Live Captions and a call-wide caption language.
 * */
open class GssSessionStateSchema17 : GssSessionStateSchema16 {

    // The language live captions are coming in
    private var callLanguageHolder = ""
    override val callLanguage: String get() {
        return callLanguageHolder
    }

    /**
     * Always reports version 17, and the last argument seeds the language holder after the schema
     * 16 fields are set.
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
        zoomingCurrent: Float,
        callLanguageHolder: String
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
        lastSharedVideo,
        flashlightOn,
        zoomingCurrent
    ) {
        this.callLanguageHolder = callLanguageHolder
    }

    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        var ret = super.handleParticipantStateChange(listeners, brokenPath, command)
        // Acts only when the superclass returned nonzero, meaning no ancestor handled the command.
        if (ret != 0) {
            if (brokenPath.size > 2 && command.stateOperation == StateOperation.UPDATE) {
                when (brokenPath[2]) {
                    "captions_enabled" -> {
                        // The parameters must be a Boolean itself here; any other type throws
                        // ClassCastException.
                        val enabled = command.parameters as Boolean
                        // A missing participant id updates nothing, though the listener still
                        // fires and 0 is returned.
                        updateStateParticipantCaptionsEnabled(brokenPath[1], enabled)
                        listeners.liveCaptionsStateChangedListener.onGssSessionStateUpdated(this)
                        ret = 0
                    }
                }
            }
        }
        return ret
    }

    private fun updateStateParticipantCaptionsEnabled(
        participantId: String,
        captionsEnabled: Boolean
    ) {
        stateParticipants[participantId]?.let {
            it.isCaptionsEnabled = captionsEnabled
        }
    }

    override fun buildUpdateCaptionsEnabledCommand(
        participantId: String,
        captionsEnabled: Boolean
    ): GssStateCommand {
        // Builds the participants/<id>/captions_enabled path that handleParticipantStateChange
        // reads.
        return GssStateCommand(
            "participants/$participantId/captions_enabled",
            StateOperation.UPDATE,
            listOf(captionsEnabled)
        )
    }

    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners,
        command: MetaDataStateCommand
    ): Int {
        val superRet = super.applyGssStateCommand(listeners, command)
        var ret = 0
        // Returns 0 without checking paths whenever the superclass result is zero or positive.
        if (superRet < 0) {
            when (command.command.path) {
                "live_captions_language" -> {
                    // A non-String parameter throws ClassCastException here, before the holder
                    // changes.
                    callLanguageHolder = command.command.parameters as String
                    Timber.d("Changed call language to: $callLanguageHolder")
                    listeners.liveCaptionsStateChangedListener.onGssSessionStateUpdated(this)
                }
                else -> ret = -1
            }
        }
        return ret
    }

    override val liveCaptionsEnabled: Boolean get() {
        // Reads features on every access, so it follows feature list replacements applied in
        // schema 2.
        return features.contains(Feature.LIVE_CAPTIONS)
    }
}
