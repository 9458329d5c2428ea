/*
 * Composites up to two video renderables onto one full-screen plane each frame, then draws 2D
 * telestrations and, when enabled, AR telestrations over them. Shader handling, AR composition and
 * telestration frame composition are delegated to helper implementations. reset stores the
 * renderables, configures the shader for the SHARING and MERGING renderables, rebuilds the AR
 * composer, runs setup and notifies the video manager. update pulls the latest ring-buffer data
 * into renderables 0 and 1 before render draws them.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager

class RenderRoleCooperation constructor(renderables: Array<Renderable>) :
                RenderRole(renderables),
                RoleCooperationShaderHolder by RoleCooperationShaderHolderImpl(),
                ARComposeHolder by ARComposeHolderImpl(),
                RenderableTelestration by RenderableTelestrationComposer(RenderableTelestrationFrameComposer(
                        FrameBufferHolderImpl()
                )) {

    // MARK: - Properties
    private var mainRect: RectF = RectF(0.0f, 1.0f, 1.0f, 0.0f)
    /**
     * mainRect starts with top 1 and bottom 0, so its height() is -1 and the first updatePlane
     * call with any real screen size repositions this plane.
     */
    private val mainPlane: DrawablePlane = DrawablePlane("main", mainRect)

    // MARK: - Initialization
    init {
        // Construction runs the same full configuration as a later reset call.
        reset(renderables = renderables)
    }

    // MARK: - Public
    override fun reset(renderables: Array<Renderable>) {
        this.renderables = renderables

        // The shader is configured with the SHARING and MERGING renderables before setup creates
        // it, so a reset picks up the new renderables' roles.
        setupShader(
                getRenderableWithRole(role = ShaderRole.SHARING),
                getRenderableWithRole(role = ShaderRole.MERGING)
        )
        resetARComposer()
        setup()
        // The video manager is notified only after the shader and composers are rebuilt for the
        // new renderables.
        HLGssVideoManager.onRenderablesReset()
    }

    override fun setup() {
        createShader()
        setupARComposer()
        setupRenderableComposer(getRenderableWithRole(role = ShaderRole.SHARING))
    }

    /**
     * Releases what setup created: the shader, the AR composer and the renderable composer.
     */
    override fun tearDown() {
        clearShader()
        tearDownARComposer()
        tearDownRenderableComposer()
    }

    override fun update() {
        // Only indices 0 and 1 are read, matching the two renderables that renderPlane draws; a
        // missing index is skipped.
        getRenderable(idx = 0)?.let {
            BufferManager.readFromRing(renderable = it)
        }
        getRenderable(idx = 1)?.let {
            BufferManager.readFromRing(renderable = it)
        }
    }

    override fun render(screenRect: Rect) {
        super.render(screenRect)

        val screenSharingState = HLGssVideoManager.screenSharingState.value

        // Nothing is drawn while screen sharing is active and the presenter id equals the local
        // participant id.
        if (screenSharingState != null && screenSharingState.isScreenSharing &&
                HLGssVideoManager.localParticipant.participantId == screenSharingState.presenter) {
            // Don't render anything if the presenter is us
            return
        }

        // The plane is sized first, then the video is drawn, and telestrations come last so they
        // land on top of the video.
        updatePlane(screenRect)
        renderPlane(screenRect)
        TelestrationManager.getInstance().render(screenRect)

        if (HLGssVideoManager.isArTelestrationEnabled) {
            renderARTelestrations(screenRect)
            composeAR()
        }

        // The sharing renderable is reported after every completed frame, but not when the early
        // return above skips drawing.
        HLGssVideoManager.onSharingRenderableUpdate(getRenderableWithRole(role = ShaderRole.SHARING))
    }

    // MARK: - Private
    private fun updatePlane(screenRect: Rect) {
        // Only width and height are compared, not origin. For example, a 1080x1920 screen on a
        // 1080x1920 mainRect causes no update, while a rotation to 1920x1080 repositions the
        // plane.
        if (mainRect.width() != screenRect.width().toFloat() || mainRect.height() != screenRect.height().toFloat()) {
            val screenRectF = RectF(screenRect)
            mainPlane.updatePosition(screenRectF)
            mainRect = screenRectF
        }
    }

    private fun renderPlane(screenRect: Rect) {
        // When quick-knowledge overlay images exist, the sharing renderable is first composed with
        // them. Otherwise both renderables are bound directly.
        if (TelestrationManager.getInstance().telestrationModelQKO.overlayImages.isNotEmpty()) {
            composeRenderableAndQuickKnowledge(getRenderableWithRole(role = ShaderRole.SHARING), screenRect)
            getShader(useComposer = true).let {
                activateShader(it)
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

                GLES30.glViewport(0, 0, screenRect.width(), screenRect.height())

                // The composed frame occupies texture location 0, so the merging renderable is
                // bound at location 1.
                enableCompositionTexture(it, 0, mainRect)

                val mergingRenderable = getRenderableWithRole(role = ShaderRole.MERGING)
                if (mergingRenderable != null) {
                    mergingRenderable.enable(it, 1, mainRect, true)

                    // screenTexture serves as the task-field source, so the merging video is
                    // blended against the composed frame.
                    updateVideoEffect(
                            mergingRenderable = mergingRenderable,
                            shader = it,
                            sharingRenderable = screenTexture
                    )
                }

                mainPlane.render(it.program())
                val unwrappedMergingRenderable = getRenderableWithRole(
                        role = ShaderRole.MERGING)
                // The merging renderable is unbound before the composition texture, reversing the
                // order in which they were enabled.
                unwrappedMergingRenderable?.disable(shader = it)

                disableCompositionTexture(shader = it)
            }
        } else {
            getShader(useComposer = false).let {
                activateShader(it)

                val mergedRenderable = getRenderable(idx = 0)
                if (mergedRenderable != null) {
                    // Aspect ratio is kept only when this renderable has the MERGING role.
                    mergedRenderable.enable(
                        it,
                        0,
                        mainRect,
                        mergedRenderable.shaderRole == ShaderRole.MERGING
                    )
                    // Each renderable passes the other one as the sharing source.
                    // updateVideoEffect acts only when the renderable passed first is a MERGING
                    // RenderableI420.
                    updateVideoEffect(
                        mergingRenderable = mergedRenderable,
                        shader = it,
                        sharingRenderable = getRenderable(idx = 1)
                    )
                }

                // The second renderable's textures start after the locations used by the first one
                val firstAtIndex = getRenderable(idx = 0)?.numberOfLocations ?: 0

                // If renderable 0 uses the default single location, renderable 1 binds at location
                // 1. If renderable 0 is absent, it binds at location 0.
                val secondRenderable = getRenderable(idx = 1)
                if (secondRenderable != null) {
                    secondRenderable.enable(
                        it,
                        firstAtIndex,
                        mainRect,
                        secondRenderable.shaderRole == ShaderRole.MERGING
                    )
                    updateVideoEffect(
                        mergingRenderable = secondRenderable,
                        shader = it,
                        sharingRenderable = getRenderable(idx = 0)
                    )
                }

                mainPlane.render(it.program())

                getRenderable(idx = 0)?.disable(shader = it)
                getRenderable(idx = 1)?.disable(shader = it)

                // updateVideoEffect may have enabled this attribute array, so it is disabled here
                // to keep it from staying enabled for later draws.
                val taskFieldCoordinate = it.getAttribLocation("a_TaskFieldCoordinate")
                if (taskFieldCoordinate >= 0) {
                    GLES30.glDisableVertexAttribArray(taskFieldCoordinate)
                }
            }
        }
    }

    private fun updateVideoEffect(mergingRenderable: Renderable,
                                  shader: Shader,
                                  sharingRenderable: Renderable?) {
        if (mergingRenderable.shaderRole == ShaderRole.MERGING &&
                mergingRenderable is RenderableI420) {
            // A negative location means the active shader lacks that uniform, so each uniform
            // upload is skipped independently.
            val blending = shader.getUniformLocation("u_Blending")
            if (blending >= 0) {
                GLES30.glUniform1i(blending, mergingRenderable.videoEffect)
            }

            val mergeSourceTextureRect = shader.getUniformLocation("u_MergeSourceTextureRect")
            if (mergeSourceTextureRect >= 0) {
                GLES30.glUniform4fv(
                        mergeSourceTextureRect,
                        1,
                        mergingRenderable.primaryTexture.coordinates,
                        0
                )
            }

            // Blending and the merge-source rectangle are still set when no sharing renderable
            // exists. Only the task-field inputs depend on it.
            if (sharingRenderable == null) {
                return
            }

            val textureMatrix = shader.getUniformLocation("u_TaskFieldMatrix")
            val taskFieldCoordinate = shader.getAttribLocation("a_TaskFieldCoordinate")
            val taskFieldTextureRect = shader.getUniformLocation("u_TaskFieldTextureRect")

            if (textureMatrix >= 0) {
                GLES30.glUniformMatrix4fv(
                        textureMatrix,
                        1,
                        false,
                        sharingRenderable.primaryTextureMatrix,
                        0
                )
            }

            if (taskFieldCoordinate >= 0) {
                // If the sharing renderable has no coordinates, the attribute array stays
                // disabled.
                sharingRenderable.primaryTextureCoordinates?.let {
                    GLES30.glVertexAttribPointer(
                            taskFieldCoordinate,
                            2,
                            GLES30.GL_FLOAT,
                            false, 0, it
                    )
                    GLES30.glEnableVertexAttribArray(taskFieldCoordinate)
                }
            }

            if (taskFieldTextureRect >= 0) {
                GLES30.glUniform4fv(
                        taskFieldTextureRect,
                        1,
                        sharingRenderable.primaryTexture.coordinates, 0
                )
            }
        }
    }

    private fun renderARTelestrations(rect: Rect) {
        // AR telestrations are drawn only on the receiver side or while the video is frozen.
        if (HLGssVideoManager.localRoleType.value == RoleType.RECEIVER ||
                HLGssVideoManager.isFrozen()) {
            TelestrationManager.getInstance().telestrationModelAR.renderARTelestrations(rect)
        }
    }
}
