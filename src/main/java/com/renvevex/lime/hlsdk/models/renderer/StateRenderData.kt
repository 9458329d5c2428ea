/*
 * Holds one render state: the local participant, the full participant list and a photo-mode flag.
 * The helper and receiver are looked up by role from the private list.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.libballyhooj.gss.models.RoleType

class StateRenderData(
    val localRenderParticipant: RenderParticipant?,
    private val renderParticipantList: List<RenderParticipant>,
    val isPhotoMode: Boolean
) {
    fun getHelper(): RenderParticipant? {
        return getParticipantOfRoleType(RoleType.HELPER)
    }

    fun getReceiver(): RenderParticipant? {
        return getParticipantOfRoleType(RoleType.RECEIVER)
    }

    /**
     * Returns the first match, so later participants with the same role are ignored; null on an
     * empty list or no match.
     */
    private fun getParticipantOfRoleType(roleType: RoleType): RenderParticipant? {
        return renderParticipantList.firstOrNull { it.role == roleType }
    }

    data class RenderParticipant(
        val role: RoleType,
        val id: String,
        var streamId: String,
        val shouldShowStream: Boolean,
        val isMirrorX: Boolean,
        val isMirrorY: Boolean,
        val videoEffect: Int,
    )
}
