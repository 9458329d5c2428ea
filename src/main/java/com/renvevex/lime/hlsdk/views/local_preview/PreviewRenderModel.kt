/*
 * Holds the OpenGL state that draws the local preview on one full-surface plane. setup creates the
 * shader manager, the shader and an I420 renderable. render draws only while both exist, and
 * tearDown clears them, so draws before setup or after tearDown do nothing. updateScreenSize
 * resizes the plane and the view matrix. All of these calls make GL calls or hand off to objects
 * that do, so they are meant for the thread holding the current GL context.
 */
package com.renvevex.lime.hlsdk.views.local_preview

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.RenderableI420
import com.renvevex.lime.hlsdk.models.renderer.Shader
import com.renvevex.lime.hlsdk.models.renderer.ShaderManager
import com.renvevex.lime.hlsdk.models.renderer.ShaderRole

import timber.log.Timber

private const val PREVIEW_PLANE_NAME = "preview_plane"
private const val PREVIEW_DEFAULT_TEXTURE_WIDTH = 256
private const val PREVIEW_SHADER_NAME = "preview_share_shader"

class PreviewRenderModel {
    private var shader: Shader? = null
    private var vertexShaderRegular = R.raw.single_i420_sharing_vert
    private var fragmentShaderRegular = R.raw.single_i420_sharing_frag
    private var renderableI420: RenderableI420? = null
    private var shaderManager = ShaderManager()
    /**
     * The initial rect has top 1 and bottom 0, so its height() is -1. No real surface reports a
     * height of -1, so the first updateScreenSize always applies.
     */
    private var mainRect: RectF = RectF(0f, 1f, 1f, 0f)
    /**
     * The plane starts at the initial rect and is moved only by updateScreenSize.
     */
    private val mainPlane = DrawablePlane(PREVIEW_PLANE_NAME, mainRect)

    fun setup() {
        Timber.d("setup")
        shaderManager.setup()

        shader =
                shaderManager.createShader(
                    PREVIEW_SHADER_NAME,
                    vertexShaderRegular,
                    fragmentShaderRegular
                )

        // Build Renderables
        renderableI420 =
                RenderableI420(
                    ShaderRole.SHARING,
                    PREVIEW_DEFAULT_TEXTURE_WIDTH,
                    PREVIEW_DEFAULT_TEXTURE_WIDTH,
                    true
                )
        // The renderable is flipped horizontally but not vertically.
        renderableI420!!.updateMirrorX(true)
        renderableI420!!.updateMirrorY(false)
        renderableI420!!.updateVideoEffect(0)
    }

    fun tearDown() {
        Timber.d("tearDown")
        shaderManager.tearDown()
        shader = null
        renderableI420 = null
    }

    fun render(screenRect: Rect) {
        // Reading the fields into locals lets one null check cover the whole draw without the !!
        // operator.
        val sharedLocalVideoShader = shader
        val localListenableVideo = renderableI420
        if (sharedLocalVideoShader != null && localListenableVideo != null) {
            // The renderable is handed to BufferManager.readFromRing before every draw, so each
            // frame shows whatever that call loaded.
            readFromBuffer()
            renderPlane(screenRect, sharedLocalVideoShader, localListenableVideo)
        }
    }

    private fun readFromBuffer() {
        renderableI420?.let { BufferManager.readFromRing(it) }
    }

    private fun renderPlane(
        screenRect: Rect,
        sharedLocalVideoShader: Shader,
        localListenableVideo: RenderableI420
    ) {
        // The viewport is reset every frame to the full size of the given rect.
        GLES30.glViewport(0, 0, screenRect.width(), screenRect.height())
        shaderManager.activateShader(sharedLocalVideoShader)
        // Enable, draw, disable must stay in this order. The renderable binds its state to the
        // shader before the plane draws with that program, then unbinds it.
        localListenableVideo.enable(sharedLocalVideoShader, 0, mainRect, false)
        mainPlane.render(sharedLocalVideoShader.program())
        localListenableVideo.disable(sharedLocalVideoShader)
    }

    fun updateScreenSize(screenRect: Rect) {
        // Only width and height are compared, so a rect with a new origin but the same size is
        // ignored. A second 1080x1920 report, for example, changes nothing.
        if (mainRect.width() != screenRect.width().toFloat() ||
            mainRect.height() != screenRect.height().toFloat()
        ) {
            val newPosition = RectF(screenRect)
            mainPlane.updatePosition(newPosition)
            shaderManager.updateViewMatrix(screenRect)
            // The stored rect is updated after the plane and matrix. Both the next size check and
            // enable in renderPlane use it.
            mainRect = newPosition
        }
    }
}
