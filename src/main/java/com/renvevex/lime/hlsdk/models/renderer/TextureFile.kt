/*
 * Uploads a Bitmap into a new GL 2D texture while being constructed, so a current GL context is
 * needed then. The bitmap is recycled after the upload, so the caller must not use it afterwards.
 * destroy deletes the texture and clears the id buffer, so a second call deletes nothing.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import java.nio.IntBuffer

class TextureFile(name: String?, private val bitmap: Bitmap) : Texture(name) {

    /**
     * -1 before createTexture runs, and 0 after destroy.
     */
    private var textureId = -1
    private var idBuffer: IntBuffer? = null

    init {
        width = bitmap.width
        height = bitmap.height
        createTexture()
    }

    override fun bind() {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
    }

    override fun destroy() {
        val idBuffer = idBuffer
        if (textureId != 0 && idBuffer != null) {
            GLES30.glDeleteTextures(1, idBuffer)
        }
        textureId = 0
        this.idBuffer = null
    }

    private fun createTexture() {
        idBuffer = IntBuffer.allocate(1)
        val fixedBuffer = idBuffer
        GLES30.glGenTextures(1, fixedBuffer)
        textureId = idBuffer?.array()?.get(0) ?: 0
        val textureId = textureId

        // Bind to the texture in OpenGL
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)

        // Set filtering
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        // No mipmaps are generated, so the min filter must be a non-mipmap one for the texture to
        // be complete.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)

        // Level 0; format and type are taken from the bitmap.
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        coordinates[INDEX_X_START] = 0f
        coordinates[INDEX_Y_START] = 0f
        coordinates[INDEX_X_END] = 1f
        coordinates[INDEX_Y_END] = 1f

        // Size was already copied in init, before the pixels are released here.
        bitmap.recycle()
    }

}
