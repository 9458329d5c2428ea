/*
 * Wraps a frame composer and exposes its offscreen result as an ARGB screen texture that starts at
 * 1x1. setupRenderableComposer prepares the composer and replaces the screen texture. Each compose
 * sizes the frame buffer to the renderable's first texture, or to the screen rect when there is no
 * renderable, points the screen texture at the composer's texture id, and then renders.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF

internal class RenderableTelestrationComposer(
    private val frameComposer: RenderableFrameComposer,
): RenderableTelestration {

    override var screenTexture: RenderableARGB? = null
        private set

    override fun setupRenderableComposer(renderable: Renderable?) {
        frameComposer.setup(renderable)
        // The old texture is torn down before it is replaced, so each setup leaves only one set-up
        // screen texture.
        screenTexture?.tearDown()
        // Locality is copied from the renderable and defaults to true when there is none.
        screenTexture = RenderableARGB(ShaderRole.SHARING, 1, 1, renderable?.isLocal ?: true, true)
                .apply { setup() }
    }

    override fun tearDownRenderableComposer() {
        frameComposer.tearDown()
        screenTexture?.tearDown()
    }

    override fun composeRenderableAndQuickKnowledge(renderable: Renderable?, screenRect: Rect) {
        if (renderable == null) {
            updateTextureSize(screenRect.width(), screenRect.height())
        } else {
            // Reads index 0, so a non-null renderable must carry at least one texture.
            val texture = renderable.textures[0]
            updateTextureSize(texture.width, texture.height)
        }
        frameComposer.render(renderable)
    }

    private fun updateTextureSize(width: Int, height: Int) {
        val frameBufferUpdated = frameComposer.updateTexture(width, height)
        // The texture id is applied on every compose, but dimensions are pushed only when
        // updateTexture reports that the frame buffer changed.
        screenTexture?.setTextureId(frameComposer.textureId)
        if (frameBufferUpdated) {
            screenTexture?.update(
                null,
                frameComposer.textureSize.width,
                frameComposer.textureSize.height,
                false,
                false
            )
        }
    }

    override fun enableCompositionTexture(shader: Shader, textureLocation: Int, rect: RectF) {
        screenTexture?.enable(shader, textureLocation = textureLocation, rect, false)
    }

    override fun disableCompositionTexture(shader: Shader) {
        screenTexture?.disable(shader)
    }
}
