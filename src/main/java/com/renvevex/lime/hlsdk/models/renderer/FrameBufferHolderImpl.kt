/*
 * Keeps one GLES 3.0 offscreen framebuffer with an RGBA8 color texture and a 24-bit depth
 * renderbuffer. It is sized so the longer side is 2048 (the height when square) while the source
 * aspect ratio is kept. updateFrameBuffer is the entry point: when the source size changed or
 * resetTexture was called, it deletes any old objects, creates new ones, zero-fills the texture
 * and sets the viewport; otherwise it returns false. Drawing starts with enableFrameBuffer, which
 * binds and clears the framebuffer, and the result is read through getTextureId and
 * getTextureSize.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.opengl.GLES30
import android.util.Size
import java.nio.ByteBuffer
import java.util.Arrays
import timber.log.Timber

class FrameBufferHolderImpl: FrameBufferHolder {

    override fun getTextureId(): Int {
        return texBuffer[0]
    }

    override fun getTextureSize(): Size {
        return safeTextureSize
    }

    /**
     * True only after a framebuffer passed the completeness check; createBuffer deletes old
     * objects only when it is set.
     */
    private var initialized = false
    /**
     * These are one-element arrays because the glGen* calls write new object names into an array.
     */
    private val framebuffer = IntArray(1)
    private val depthRenderBuffer = IntArray(1)
    private val texBuffer = IntArray(1)

    /**
     * safeTextureSize is the allocated texture size, while realTextureSize is the source size last
     * requested; only realTextureSize is compared in updateFrameBuffer.
     */
    private var safeTextureSize = Size(0, 0)
    private var realTextureSize = Size(0, 0)

    /**
     * Starts true so the first updateFrameBuffer call always builds; resetTexture sets it again.
     */
    private var rebuildTexture = true

    /**
     * Updates the framebuffer sizes and creates framebuffer if needed.
     * <p>
     * The texture is scaled so that its larger side is OVERLAY_TEXTURE_SIZE,
     * keeping the aspect ratio of the source texture.
     *
     * @param width width of the source texture
     * @param height height of the source texture
     * @return true if the framebuffer was created/modified, false if the old one still works.
     */
    override fun updateFrameBuffer(width: Int, height: Int): Boolean {

        return if (!rebuildTexture && width == realTextureSize.width && height == realTextureSize.height) {
            false
        } else {
            realTextureSize = Size(width, height)

            val safeSize = convertToSafeSize(width, height)

            createBuffer(safeSize.width, safeSize.height)
            true
        }
    }

    private fun convertToSafeSize(textureWidth: Int, textureHeight: Int): Size {
        // Example: 1000 x 500 gives ratio 2.0 and a size of 2048 x 1024; 500 x 1000 gives 1024 x
        // 2048, and a square gets 2048 x 2048. A zero height yields a ratio of infinity, giving
        // 2048 x 0; if the width is also zero the ratio is NaN, giving 0 x 2048.
        val sourceAspectRatio = textureWidth / textureHeight.toFloat()
        val destinationSize: Size

        // Keep aspect ratios of both textures the same
        destinationSize = if (sourceAspectRatio > 1.0f) {
            val w = OVERLAY_TEXTURE_SIZE
            val h = (w / sourceAspectRatio).toInt()
            Size(w, h)
        } else {
            val h = OVERLAY_TEXTURE_SIZE
            val w = (h * sourceAspectRatio).toInt()
            Size(w, h)
        }

        return destinationSize
    }

    private fun createBuffer(width: Int, height: Int) {
        if (initialized) {
            deleteBuffers()
        }

        safeTextureSize = Size(width, height)

        createBuffersWithWidth(safeTextureSize.width, safeTextureSize.height)
        blackenImage()

        GLES30.glViewport(0, 0, safeTextureSize.width, safeTextureSize.height)
        rebuildTexture = false
    }

    private fun createBuffersWithWidth(width: Int, height: Int) {
        GLES30.glGenFramebuffers(1, framebuffer, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])
        GLES30.glGenTextures(1, texBuffer, 0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texBuffer[0])
        // Null data allocates RGBA8 storage with undefined contents, which blackenImage fills
        // afterwards.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height,
            0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
        )
        // A linear min filter without mipmaps keeps this single-level texture complete for
        // sampling.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)

        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            texBuffer[0],
            0
        )

        GLES30.glGenRenderbuffers(1, depthRenderBuffer, 0)
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, depthRenderBuffer[0])
        GLES30.glRenderbufferStorage(
            GLES30.GL_RENDERBUFFER,
            GLES30.GL_DEPTH_COMPONENT24,
            width,
            height
        )
        GLES30.glFramebufferRenderbuffer(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_DEPTH_ATTACHMENT,
            GLES30.GL_RENDERBUFFER,
            depthRenderBuffer[0]
        )

        val status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        // Unbinds back to the default framebuffer; enableFrameBuffer rebinds this one before
        // drawing.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        // On an incomplete status nothing is logged or thrown, and initialized stays false.
        if (status == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            initialized = true
            Timber.d(
                "Framebuffer created : %d x %d",
                width,
                height
            )
        }
    }

    private fun blackenImage() {
        // Uses 4 zero bytes per pixel, giving transparent black; a 2048 x 1024 texture takes
        // 8,388,608 bytes.
        val newBuffer = ByteBuffer.allocateDirect(safeTextureSize.width * safeTextureSize.height * STRIDE)
        val storage = ByteArray(safeTextureSize.width * safeTextureSize.height * STRIDE)
        Arrays.fill(storage, BLACK_COLOR)
        newBuffer.put(storage)
        newBuffer.position(0)

        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texBuffer[0])
        GLES30.glTexSubImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            0,
            0,
            safeTextureSize.width,
            safeTextureSize.height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            newBuffer
        )
    }

    override fun enableFrameBuffer() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])
        GLES30.glViewport(0, 0, safeTextureSize.width, safeTextureSize.height)
        // Clears to opaque black each time, unlike the zero-alpha fill from blackenImage.
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES30.glClearDepthf(1.0f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
    }

    /**
     * Frees all three objects but leaves rebuildTexture and the stored sizes unchanged. A later
     * updateFrameBuffer call with the same size therefore does not recreate them unless
     * resetTexture is called first.
     */
    override fun deleteBuffers() {
        GLES30.glDeleteRenderbuffers(1, depthRenderBuffer, 0)
        GLES30.glDeleteFramebuffers(1, framebuffer, 0)
        GLES30.glDeleteTextures(1, texBuffer, 0)
        initialized = false
    }

    override fun resetTexture() {
        rebuildTexture = true
    }

    companion object {
        private const val OVERLAY_TEXTURE_SIZE = 2048
        private const val STRIDE = 4
        private const val BLACK_COLOR: Byte = 0x00
    }
}
