/*
 * Adds the observer role type. A COOPERATION participant is matched against both the helper and
 * the receiver id, and anyone else is an observer. toString shows params when present.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.RoleType

open class RoleSchema5: RoleSchema4 {
    constructor(name: String) : super(name)

    @Suppress("unused")
    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema5(params)
        }
    }

    override fun getRoleTypeFromParticipantId(participantId: String) = when (roleMode) {
        RoleMode.FACE_TO_FACE -> RoleType.FACE_TO_FACE
        RoleMode.COOPERATION -> {
            // The helper id is checked first, so an id equal to both stored ids is HELPER. With
            // helperId "h" and receiverId "r", the id "r" gives RECEIVER and "x" gives OBSERVER.
            when  {
                TextUtils.equals(participantId, params?.helperId) ->
                    RoleType.HELPER
                TextUtils.equals(participantId, params?.receiverId) ->
                    RoleType.RECEIVER
                else ->
                    RoleType.OBSERVER
            }
        }
        RoleMode.REAR_CAMERA_PREVIEW -> RoleType.SOURCE_PREVIEW
    }

    override fun toString(): String {
        return params?.toString() ?: super.toString()
    }
}
