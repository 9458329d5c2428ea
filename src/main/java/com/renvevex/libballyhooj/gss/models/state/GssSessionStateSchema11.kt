/*
 * Schema version 11 adds no state or behaviour of its own. It forwards every argument to
 * GssSessionStateSchema10 unchanged, so command building and handling are exactly those of version
 * 10 and only the stored version number differs.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

private const val SCHEMA_VERSION = 11

open class GssSessionStateSchema11(
    version: Int,
    docSharing: DocSharing,
    stateParticipants: Map<String, StateParticipant>,
    role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
    maxParticipantAllowed: Int,
    callQuality: HLCallQuality
) : GssSessionStateSchema10(
    version,
    docSharing,
    stateParticipants,
    role,
    telestration,
    features,
    disabledFeatures,
    maxParticipantAllowed,
    callQuality
) {

    /**
     * Stamps the state with SCHEMA_VERSION 11; the primary constructor stays available so that
     * later schemas can pass their own number.
     */
    constructor(
        docSharing: DocSharing,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality
    ) : this(
        SCHEMA_VERSION,
        docSharing,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures,
        maxParticipantAllowed,
        callQuality
    )
}
