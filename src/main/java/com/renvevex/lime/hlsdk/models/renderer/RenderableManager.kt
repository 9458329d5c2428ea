/*
 * Builds at most two video renderables from the state data, one for the helper and one for the
 * receiver, and maps participant ids back to them. setup always tears down the previous pair
 * first, then creates new ones, with the local participant's role deciding which side is marked
 * local, and finally calls setup on whichever renderables exist. In photo mode the receiver gets
 * an ARGB renderable whether or not its stream is shown; otherwise each side gets an I420
 * renderable only when its stream should be shown. After tearDown every lookup returns null until
 * the next setup.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.libballyhooj.gss.models.RoleType

class RenderableManager {

    /**
     * Assigned only together with the matching renderable below and reset in clearRenderables;
     * getRenderableFromParticipantId compares against these ids.
     */
    private var helperId: String? = null
    private var receiverId: String? = null
    var helperRenderable : Renderable? = null
    var receiverRenderable : Renderable? = null

    /**
     * The helper id is checked first, so if both ids were equal the helper renderable would win. A
     * null id never matches, because participantId is non-null.
     */
    fun getRenderableFromParticipantId(participantId: String) : 
            Renderable? = when (participantId) {
        helperId -> helperRenderable
        receiverId -> receiverRenderable
        else -> null
    }

    /**
     * Builds a new array on each read with helper before receiver and null entries skipped, so its
     * size is 0, 1 or 2.
     */
    val renderables get() = listOfNotNull(helperRenderable, receiverRenderable).toTypedArray()

    fun setup(stateRenderData: StateRenderData?) {
        // Teardown runs before the null check, so setup(null) leaves the manager empty.
        tearDown()
        stateRenderData ?: return
        setupRenderByRole(stateRenderData)
        // Renderables are set up only after both sides have been decided; a side left null is
        // skipped.
        helperRenderable?.setup()
        receiverRenderable?.setup()
    }

    /**
     * Returns without creating anything when the local participant or its role is missing. HELPER
     * makes the helper local, RECEIVER makes the receiver local, OBSERVER makes neither local, and
     * any other role creates nothing.
     */
    private fun setupRenderByRole(stateRenderData: StateRenderData?) {
        val localRenderParticipant =
            stateRenderData?.localRenderParticipant          ?: return
        val role = localRenderParticipant.role               ?: return
        val receiver = stateRenderData.getReceiver()
        val helper = stateRenderData.getHelper()
        when (role) {
            RoleType.HELPER -> {
                // In this branch the helper id used for lookups is the local participant's id, not
                // helper.id.
                helper?.let { handleHelper(localRenderParticipant.id, it, isLocal = true) }
                receiver?.let {
                    handleReceiver(it, stateRenderData.isPhotoMode, isLocal = false)
                }
            }
            RoleType.RECEIVER -> {
                helper?.let { handleHelper(it.id, it, isLocal = false) }
                receiver?.let {
                    handleReceiver(it, stateRenderData.isPhotoMode, isLocal = true)
                }
            }
            RoleType.OBSERVER -> {
                helper?.let { handleHelper(it.id, it, isLocal = false) }
                receiver?.let {
                    handleReceiver(it, stateRenderData.isPhotoMode, isLocal = false)
                }
            }
            else -> {}
        }
    }

    private fun handleReceiver(
        receiver: StateRenderData.RenderParticipant,
        isPhotoMode: Boolean,
        isLocal: Boolean,
    ) {
        // Photo mode takes precedence over shouldShowStream: the receiver gets a 256x256 SHARING
        // ARGB renderable even when its stream is hidden.
        if (isPhotoMode) {
            receiverId = receiver.id
            receiverRenderable = RenderableARGB(ShaderRole.SHARING, MAX_WIDTH, MAX_HEIGHT, isLocal)
        } else if (receiver.shouldShowStream) {
            receiverId = receiver.id
            receiverRenderable = receiver.getRenderableI420(ShaderRole.SHARING, isLocal)
        }
    }

    private fun handleHelper(
        id: String,
        helper: StateRenderData.RenderParticipant,
        isLocal: Boolean,
    ) {
        // A hidden helper stream leaves both helperRenderable and helperId null.
        if (helper.shouldShowStream) {
            helperId = id
            helperRenderable = helper.getRenderableI420(ShaderRole.MERGING, isLocal)
        }
    }

    /**
     * Each existing renderable is torn down before its reference is dropped. A second call finds
     * nulls and only resets the fields again.
     */
    fun tearDown() {
        helperRenderable?.tearDown()
        receiverRenderable?.tearDown()
        clearRenderables()
    }

    private fun clearRenderables() {
        helperRenderable = null
        receiverRenderable = null
        helperId = null
        receiverId = null
    }

    /**
     * Creates a fresh 256x256 I420 renderable and copies the participant's stream id, mirror flags
     * and video effect onto it. Its setup call happens later, in setup().
     */
    private fun StateRenderData.RenderParticipant.getRenderableI420(
        role: ShaderRole,
        isLocal: Boolean,
    ): RenderableI420 {
        val renderable = RenderableI420(
            role, MAX_WIDTH, MAX_HEIGHT, isLocal
        )
        renderable.streamId = streamId
        renderable.updateMirrorX(isMirrorX)
        renderable.updateMirrorY(isMirrorY)
        renderable.updateVideoEffect(videoEffect)
        return renderable
    }

    companion object {
        /**
         * Fixed dimensions passed to every renderable constructor in this class.
         */
        private const val MAX_WIDTH = 256
        private const val MAX_HEIGHT = 256
    }
}
