/*
 * Contract for composing a renderable with telestration into a single screen texture that shaders
 * can bind. Setup and teardown bracket the compose, enable and disable calls.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF

interface RenderableTelestration {
    val screenTexture: RenderableARGB?
    fun setupRenderableComposer(renderable: Renderable?)
    fun tearDownRenderableComposer()
    fun enableCompositionTexture(shader: Shader, textureLocation: Int, rect: RectF)
    fun disableCompositionTexture(shader: Shader)
    fun composeRenderableAndQuickKnowledge(renderable: Renderable?, screenRect: Rect)
}
