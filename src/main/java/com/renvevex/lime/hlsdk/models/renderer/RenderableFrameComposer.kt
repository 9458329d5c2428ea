/*
 * Declares the contract for a composer that is set up with a renderable, resizes its texture and
 * renders into it.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.util.Size

interface RenderableFrameComposer {
    fun setup(renderable: Renderable?)
    fun tearDown()
    fun updateTexture(width: Int, height: Int): Boolean
    fun render(renderable: Renderable?)
    val textureId: Int
    val textureSize: Size
}
