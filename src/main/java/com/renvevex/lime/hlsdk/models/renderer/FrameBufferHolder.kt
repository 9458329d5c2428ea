/*
 * Contract for an offscreen framebuffer whose color texture can be sized, bound, flagged for
 * rebuild and freed.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.util.Size

interface FrameBufferHolder {
    fun updateFrameBuffer(width: Int, height: Int): Boolean
    fun getTextureId(): Int
    fun getTextureSize(): Size
    fun enableFrameBuffer()
    fun deleteBuffers()
    fun resetTexture()
}
