/*
 * Base for GL textures, holding a pixel size only subclasses can set and a normalized
 * sub-rectangle.
 */
package com.renvevex.lime.hlsdk.models.renderer

abstract class Texture(val name: String?) {
    companion object {
        const val INDEX_X_START = 0
        const val INDEX_Y_START = 1
        const val INDEX_X_END = 2
        const val INDEX_Y_END = 3
    }
    /**
     * Read through the INDEX_ constants as x start, y start, x end, y end; the default covers the
     * whole texture.
     */
    var coordinates: FloatArray = floatArrayOf(
        0f, 0f, 1f, 1f
    )
    var width: Int = 0
        protected set
    var height: Int = 0
        protected set

    abstract fun bind()
    abstract fun destroy()
}
