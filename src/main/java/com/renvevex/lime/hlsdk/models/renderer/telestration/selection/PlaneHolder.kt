/*
 * Holds a drawable plane whose size comes from a texture, and tracks whether that sizing has
 * happened.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.Texture

interface PlaneHolder {
    val plane: DrawablePlane
    val isInitialized: Boolean
    fun updatePlane(texture: Texture)
}
