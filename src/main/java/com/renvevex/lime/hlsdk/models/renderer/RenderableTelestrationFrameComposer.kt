/*
 * Draws a renderable, with the telestration model on top, into an offscreen frame buffer. setup
 * must come before updateTexture and render: it chooses an I420 or ARGB shader from the
 * renderable's image type and creates the video plane, and without the plane both methods hit a
 * checkNotNull that is caught and logged. updateTexture resizes the frame buffer. Only when the
 * size changes does it recompute the orthographic matrix, the telestration matrices and the plane
 * rectangle, so render reuses the last values. render binds the frame buffer, draws the plane and
 * then the telestration, and always rebinds the default frame buffer.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Size

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager

import timber.log.Timber

internal class RenderableTelestrationFrameComposer(
    private val frameBufferHolder: FrameBufferHolder
) : RenderableFrameComposer {
    private var videoPlane: DrawablePlane? = null
    override val textureId: Int get() = frameBufferHolder.getTextureId()
    override val textureSize: Size get() = frameBufferHolder.getTextureSize()
    private var textureShader: Shader? = null
    /**
     * Stays identity until updateTexture first reports a change. After that it maps pixel
     * coordinates 0..width and 0..height to clip space, with a depth range of -100..100.
     */
    private val mvpMatrix = FloatArray(MATRIX_SIZE).also { Matrix.setIdentityM(it, 0) }

    override fun render(renderable: Renderable?) {
        // Failures are logged, not rethrown, so a failed frame keeps whatever was drawn before the
        // exception.
        try {
            frameBufferHolder.enableFrameBuffer()
            val size = frameBufferHolder.getTextureSize()
            renderMainPlane(renderable, size.width, size.height)
            // Drawn after the video plane, so the telestration overlays it, using the same
            // texture-sized rect.
            TelestrationManager.getInstance().telestrationModelQKO
                .render(Rect(0, 0, size.width, size.height))
        } catch (e: Exception) {
            Timber.w(e, "Cannot compose the video with telestrations")
        } finally {
            // Restores the default frame buffer 0 even when drawing threw.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        }
    }

    override fun updateTexture(width: Int, height: Int): Boolean {
        var updated = false
        try {
            // Returns false when the size is unchanged, and the matrices and plane are left as
            // they were.
            updated = frameBufferHolder.updateFrameBuffer(width, height)
            if (updated) {
                val size = frameBufferHolder.getTextureSize()
                updateTelestrationModel(size.width, size.height)
                Matrix.orthoM(
                    mvpMatrix, 0, 0f, size.width.toFloat(),
                    0f, size.height.toFloat(), NEAR_PLANE, FAR_PLANE
                )
                // If setup has not run, this throws inside the try. Because updated is already
                // true, the method still returns true.
                checkNotNull(videoPlane) { "Trying to render with null videoPlane" }.run {
                    updatePosition(RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()))
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "Cannot compose the video with telestrations")
        }
        return updated
    }

    private fun updateTelestrationModel(width: Int, height: Int) {
        with(TelestrationManager.getInstance().telestrationModelQKO) {
            // Both telestration matrices are built from the same rect, sized to the frame buffer
            // texture.
            triggerUpdate()
            updateScaleMatrix(Rect(0, 0, width, height))
            updateAnnotationToScreenSpaceMatrix(Rect(0, 0, width, height))
        }
    }

    override fun setup(renderable: Renderable?) {
        setupShader(renderable)
        // The plane starts as the unit rect and is stretched to pixel size on the next
        // updateTexture that reports a change.
        videoPlane = DrawablePlane("video", RectF(0f, 0f, 1f, 1f))
        frameBufferHolder.resetTexture()
    }

    override fun tearDown() {
        // The shader and video plane are kept here; the next setup overwrites them.
        frameBufferHolder.deleteBuffers()
        frameBufferHolder.resetTexture()
    }

    private fun renderMainPlane(renderable: Renderable?, width: Int, height: Int) {
        // With no shader, nothing is drawn. The renderable is bound to texture unit 0 over the
        // full frame buffer rect.
        textureShader?.let { shader ->
            GLES30.glUseProgram(shader.program())
            GLES30.glUniformMatrix4fv(shader.matrixHandle, 1, false, mvpMatrix, 0)
            renderable?.enable(
                shader, 0, RectF(0f, 0f, width.toFloat(), height.toFloat()), true
            )
            checkNotNull(videoPlane) { "Trying to drawTexture with null videoPlane" }.render(shader.program())
            // Disabled right after the draw, mirroring the enable above.
            renderable?.disable(shader)
        }
    }

    private fun setupShader(renderable: Renderable?) {
        // A null renderable counts as ARGB, and any type other than I420 gets the ARGB shader.
        val type = renderable?.inputImageType ?: ImageEnum.ARGB
        textureShader = if (type == ImageEnum.I420) {
            checkNotNull(RenderModel.shaderManager) {
                "setup called with null shaderManager"
            }.createShader(KNOWLEDGE_COMPOSER_I420, R.raw.single_i420_sharing_vert, R.raw.single_i420_sharing_frag)
        } else {
            checkNotNull(RenderModel.shaderManager) {
                "setup called with null shaderManager"
            }.createShader(KNOWLEDGE_COMPOSER_ARGB, R.raw.single_argb_vert, R.raw.single_argb_frag)
        }
    }

    companion object {
        /**
         * Names passed to createShader for the two composer shaders.
         */
        private const val KNOWLEDGE_COMPOSER_I420 = "knowledge_composer_i420"
        private const val KNOWLEDGE_COMPOSER_ARGB = "knowledge_composer_argb"
        private const val MATRIX_SIZE = 16
        private const val FAR_PLANE = 100f
        private const val NEAR_PLANE = -100f
    }
}
