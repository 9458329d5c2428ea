/*
 * Builds the outgoing "role" state commands for schema version 5 and reports whether three-party
 * calls are enabled, on top of the schema 4 session state. A face-to-face role update carries only
 * the role name with an empty parameter array. Any other role goes through the cooperation path,
 * which fills in both helper and receiver ids from the local id, the stored helperId/receiverId
 * and the remote participant id. Subclasses can reshape the cooperation parameter array by
 * overriding getCooperationUpdateRoleParams.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

open class GssSessionStateSchema5 : GssSessionStateSchema4 {
    /**
     * Passes this file's SCHEMA_VERSION (5) upward, while the second constructor lets subclasses
     * supply their own version number.
     */
    constructor(
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>
    ) : super(SCHEMA_VERSION, stateParticipants, role, telestration, features, disabledFeatures)

    constructor(
        version: Int,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)

    override fun buildUpdateRoleCommand(role: RoleType, localId: String, mode: String): GssStateCommand {
        return if (role == RoleType.FACE_TO_FACE) {
            GssStateCommand(
                "role", StateOperation.UPDATE, listOf(
                    arrayOf(role.roleType, arrayOf<Any>())
                )
            )
        } else {
            buildCoopRoleUpdateCommand(role, localId, mode)
        }
    }

    /**
     * The local participant always takes the requested side, and the other side is resolved from
     * the current roles; e.g. role HELPER, localId "a", stored receiver "a", helper "b" gives
     * helper "a" and receiver "b", a swap.
     */
    private fun buildCoopRoleUpdateCommand(role: RoleType, localId: String, providedMode: String): GssStateCommand {
        val remoteId: String = getRemoteParticipantId(localId)

        // Null ids become empty strings, so the TextUtils comparisons below treat a missing id as
        // no match and as empty.
        val helper: String = helperId ?: ""
        val receiver: String = receiverId ?: ""

        val helperRemoteId: String?
        val receiverRemoteId: String?

        if (role == RoleType.HELPER) {
            helperRemoteId = localId

            // While the local participant is face-to-face, the other side is simply the remote
            // participant.
            receiverRemoteId = if (getLocalRoleType(localId) == RoleType.FACE_TO_FACE) {
                remoteId
            } else if (TextUtils.equals(localId, receiver)) {
                // If the local participant was the receiver and no helper is set, the remote
                // participant takes the receiver side instead of leaving it empty.
                if (!TextUtils.isEmpty(helper)) helper else remoteId
            } else {
                // The local participant held neither side, so the existing receiver is kept, which
                // may be an empty string.
                receiver
            }
        } else {
            receiverRemoteId = localId

            helperRemoteId = if (getLocalRoleType(localId) == RoleType.FACE_TO_FACE) {
                remoteId
            } else if (TextUtils.equals(localId, helper)) {
                if (!TextUtils.isEmpty(receiver)) receiver else remoteId
            } else {
                helper
            }
        }

        // The mode travels in the params, but the default cooperation array below uses only the
        // two ids.
        val updateRoleParams: RoleUpdateParams = RoleUpdateParams(helperRemoteId, receiverRemoteId, providedMode)
        return GssStateCommand(
            "role", StateOperation.UPDATE, listOf(
                arrayOf(
                    "cooperation",
                    getCooperationUpdateRoleParams(updateRoleParams)
                )
            )
        )
    }

    /**
     * Default order is helper first, then receiver; the mode is left out.
     */
    protected open fun getCooperationUpdateRoleParams(params: RoleUpdateParams): Array<Any?> {
        return arrayOf(params.helper, params.receiverId)
    }

    /**
     * Unlike buildUpdateRoleCommand, the ids are sent exactly as given, with no resolution against
     * the current roles.
     */
    override fun buildUpdateCoopRolesCommand(helperId: String, receiverId: String): GssStateCommand {
        return GssStateCommand(
            "role", StateOperation.UPDATE, listOf(
                arrayOf("cooperation", arrayOf<Any>(helperId, receiverId))
            )
        )
    }

    override val threePartyCallEnabled: Boolean
        get() = features.contains(Feature.THREE_PARTY_CALL)
}

private const val SCHEMA_VERSION = 5
