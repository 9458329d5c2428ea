/*
 * Starts with a stub plane spanning -1..1 on both axes. updatePlane resizes it to the texture's
 * aspect ratio with a fixed height of 1, and from then on reports itself initialized.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.RectF

import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.Texture

class PlaneHolderImpl : PlaneHolder {

    companion object {
        private const val PLANE_NAME = "knowledge_plane"
        private const val STUB_POSITION = 1f
    }

    override val plane = DrawablePlane(PLANE_NAME, RectF(-STUB_POSITION, STUB_POSITION, STUB_POSITION, -STUB_POSITION))
    override var isInitialized = false
        private set

    override fun updatePlane(texture: Texture) {
        // half width scaled by the texture aspect ratio relative to 16:9
        val ratio = texture.width * 1f / texture.height
        // A 1920x1080 texture gives a ratio of 1.78 and a half width of 0.5. A square texture
        // gives 0.28125. A height of zero makes the float division produce Infinity or NaN.
        val newHalfWidth = ratio * 0.5f / (16f / 9f)
        plane.updatePosition(RectF(-newHalfWidth, 0.5f, newHalfWidth, -0.5f))
        isInitialized = true
    }
}
