/*
 * Adds photo-mode state and a replaceable feature list on top of schema 1. On a negative
 * superclass result, applyGssStateCommand handles two paths. For role/params, a map of photo keys
 * is written onto role. For features, the current feature set is replaced after the difference is
 * reported. Photo getters read straight from role, so they reflect whatever photoModeStateChange
 * last wrote. The build methods create outgoing UPDATE commands for photo use, the photo URI and a
 * participant's video profile.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

import timber.log.Timber

private const val SCHEMA_VERSION: Int = 2

open class GssSessionStateSchema2 : GssSessionStateSchema1 {
    /**
     * Fixes the version at 2.
     */
    constructor(
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(SCHEMA_VERSION, stateParticipants, role, telestration, features, disabledFeatures)

    /**
     * Forwards the caller's version, so later schemas can reuse this setup.
     */
    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)

    override fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand {
        return GssStateCommand("role/params/use_photo", StateOperation.UPDATE, listOf(state))
    }

    override fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand {
        return GssStateCommand(
            "role/params/photo_uri",
            StateOperation.UPDATE,
            listOf(ParamsBase.getResourceUriFromResourceId(resourceId))
        )
    }

    override fun buildUpdateCallProfileCommand(
        participantId: String,
        callProfile: Int
    ): GssStateCommand {
        return GssStateCommand(
            "participants/$participantId/video_profile",
            StateOperation.UPDATE,
            listOf(callProfile)
        )
    }

    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners,
        command: MetaDataStateCommand
    ): Int {
        var ret = super.applyGssStateCommand(listeners, command)
        if (ret < 0) {
            // TextUtils.equals tolerates a null path and returns false instead of throwing.
            if (TextUtils.equals(command.command.path, "role/params")) {
                // Every operation on role/params is treated as a photo update, without checking
                // stateOperation.
                photoModeStateChange(listeners.sessionStateChangedListener, command.command)
                ret = 0
            } else if (TextUtils.equals(command.command.path, "features")) {
                if (command.command.stateOperation == StateOperation.UPDATE) {
                    // Changes are computed before updateFeatures replaces the list. In the other
                    // order, both lists would already match and the listener would get an empty
                    // list.
                    val changed =
                        getChangedFeatures((command.command.parameters as Array<Any?>?)!!)
                    // The !! throws if parameters are null, and a non-String element fails the
                    // cast inside the helper.
                    updateFeatures((command.command.parameters as Array<Any?>?)!!)
                    listeners.sessionStateChangedListener.onFeaturesChanged(changed)
                }
                // Non-UPDATE feature commands are still reported as handled.
                ret = 0
            }
        }
        return ret
    }

    /**
     * Applies changed photo parameters to the role and notifies when the use-photo state changes.
     */
    private fun photoModeStateChange(
        listener: GssSessionStateChangedListener,
        command: GssStateCommand
    ) {
        val photoParamsDirty = command.parameters as Map<String, Any>
        Timber.d("photoModeStateChange: %s", photoParamsDirty)
        // Read once, before any key below is applied, and passed to the listener unchanged.
        val newMode: PhotoMode = photoMode
        var changed = false
        // Keys other than the three below are ignored.
        for (s in photoParamsDirty.keys) {
            when (s) {
                "use_photo_initiator" -> {
                    role.usePhotoInitiator = photoParamsDirty[s] as String?
                }
                "photo_uri" -> {
                    role.usePhotoResourceId = photoParamsDirty[s] as String
                }
                "use_photo" -> {
                    // Only a differing use_photo value marks a change. For example, a stored 0 and
                    // an incoming 1 notifies, while 1 and 1 does not. Initiator and URI updates
                    // never notify on their own.
                    if (role.usePhotoState != photoParamsDirty[s] as Int) {
                        role.usePhotoState = photoParamsDirty[s] as Int
                        changed = true
                    }
                }
            }
        }
        if (changed) {
            listener.onUsePhotoStateChanged(newMode)
        }
    }

    /**
     * Returns the features present on only one side, new ones first. Current [A, B] and incoming
     * [B, C] give [C, A].
     */
    private fun getChangedFeatures(newFeatures: Array<Any?>): List<Feature> {
        val retFeatures: MutableList<Feature> = ArrayList()
        val newerFeatures: MutableList<Feature> = ArrayList()
        for (o in newFeatures) {
            newerFeatures.add(Feature.fromGssName(o as String))
        }
        for (feature in newerFeatures) {
            if (!features.contains(feature)) {
                retFeatures.add(feature)
            }
        }
        for (feature in features) {
            if (!newerFeatures.contains(feature)) {
                retFeatures.add(feature)
            }
        }
        return retFeatures
    }

    private fun updateFeatures(features: Array<Any?>) {
        // Clears first, so the incoming array fully replaces the set, and an empty array leaves no
        // features.
        featuresHolder.clear()
        for (o in features) {
            val feature: Feature = Feature.fromGssName(o as String)
            featuresHolder.add(feature)
        }
    }

    override val usePhotoState: Int get() {
        return role.usePhotoState
    }

    override val giveHelpOnPhotoEnabled: Boolean get() {
        return features.contains(Feature.GIVE_HELP_ON_PHOTO)
    }

    override val photoMode: PhotoMode get() {
        return role.usePhotoMode
    }

    override var usePhotoInitiator: String? get() {
        return role.usePhotoInitiator
    }

        set(value) {
        role.usePhotoInitiator = value
    }

    override val inPhotoMode: Boolean get() {
        // Any positive state counts as photo mode: 1 gives true, while 0 or a negative value gives
        // false.
        return role.usePhotoState > 0
    }

    override var usePhotoResourceId: String get() {
        // Reads through the superclass getter, while the setter below writes role directly.
        return super.usePhotoResourceId
    }

        set(value) {
        role.usePhotoResourceId = value
    }
}
