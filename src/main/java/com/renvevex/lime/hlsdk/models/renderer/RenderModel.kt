/*
 * Singleton holding the rendering objects: a ShaderManager, a RenderableManager loaded with
 * HLGssVideoManager's state render data, the TelestrationManager instance and a
 * RenderRoleCooperation built over the current renderables. setup and resume create these in the
 * same order and differ only in the telestration call. tearDown and pause likewise differ only
 * there and release the objects in roughly reverse order. updateRenderables reloads the manager
 * and flags a reset that the next update applies to the role. update and render do nothing before
 * a role exists.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import timber.log.Timber

object RenderModel {

    private var renderRoleCooperation: RenderRoleCooperation? = null
    var shaderManager: ShaderManager? = null
        private set
    var renderableManager: RenderableManager? = null
        private set
    /**
     * Set by updateRenderables and consumed by the next update, which resets the role with the new
     * renderables.
     */
    private var roleNeedsReset = false

    fun setup() {
        Timber.v("setup")
        shaderManager = ShaderManager().apply {
            setup()
        }
        renderableManager = RenderableManager().apply {
            setup(HLGssVideoManager.getStateRenderData())
        }

        TelestrationManager.getInstance().setup()
        createRoles()
    }

    fun tearDown() {
        Timber.v("tearDown")
        renderRoleCooperation?.tearDown()

        renderableManager?.tearDown()
        renderableManager = null

        TextureManager.tearDown()

        TelestrationManager.getInstance().tearDown()

        shaderManager?.tearDown()
        shaderManager = null
    }

    fun resume() {
        Timber.v("resume")
        shaderManager = ShaderManager().apply {
            setup()
        }
        renderableManager = RenderableManager().apply {
            setup(HLGssVideoManager.getStateRenderData())
        }

        TelestrationManager.getInstance().resume()
        createRoles()
    }

    fun pause() {
        Timber.v("pause")
        renderRoleCooperation?.tearDown()

        renderableManager?.tearDown()
        renderableManager = null

        TextureManager.tearDown()

        TelestrationManager.getInstance().pause()

        shaderManager?.tearDown()
        shaderManager = null
    }

    fun update() {
        renderRoleCooperation?.let {
            if (roleNeedsReset) {
                // Throws if pause or tearDown cleared the manager while a reset was still pending.
                val renderables = renderableManager?.renderables ?: throw IllegalStateException("Trying to reset with null renderableManager")
                it.reset(renderables)
                roleNeedsReset = false
            }
            it.update()
        }
    }

    fun render(rect: Rect) {
        renderRoleCooperation?.render(rect)
    }

    /**
     * With no manager, as before setup or after pause, the data is dropped and no reset is
     * flagged.
     */
    fun updateRenderables(stateRenderData: StateRenderData) {
        Timber.d("updateRenderables with $stateRenderData")
        renderableManager?.let {
            it.setup(stateRenderData)
            roleNeedsReset = true
        }
    }

    /**
     * Only RenderableI420 instances take the flag; other types and unknown participant ids are
     * ignored.
     */
    fun setParticipantMirrorX(participantId: String, mirrorX: Boolean) {
        renderableManager?.getRenderableFromParticipantId(participantId)?.let {
            if (it is RenderableI420) {
                it.updateMirrorX(mirrorX)
            }
        }
    }

    fun setParticipantMirrorY(participantId: String, mirrorY: Boolean) {
        renderableManager?.getRenderableFromParticipantId(participantId)?.let {
            if (it is RenderableI420) {
                it.updateMirrorY(mirrorY)
            }
        }
    }

    fun setParticipantVideoEffect(participantId: String, videoEffect: Int) {
        renderableManager?.getRenderableFromParticipantId(participantId)?.let {
            if (it is RenderableI420) {
                it.updateVideoEffect(videoEffect)
            }
        }
    }

    /**
     * Must run after RenderableManager setup, because it reads the renderables; if they are null,
     * the existing role is kept.
     */
    private fun createRoles() {
        renderableManager?.renderables?.let {
            renderRoleCooperation = RenderRoleCooperation(it).apply {
                setup()
            }
        }
    }
}
