/*
 * Draws an overlay image as a textured, blended quad in OpenGL and handles selection, hit testing,
 * moving and scaling for it. Texture loading and release are forwarded to the injected
 * TextureProvider. The pose comes live from ModelMatrixHolder, and the quad geometry comes from
 * PlaneHolder, which is resized to each new texture. Setup is lazy: render calls setupGL whenever
 * the initialized flag is false. The flag is cleared on tearDown, or when a frame finds no texture
 * or no plane ready, so setup is retried on the next frame.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.graphics.PointF
import android.graphics.Rect
import android.opengl.GLES30
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.Shader
import com.renvevex.lime.hlsdk.models.renderer.Texture
import com.renvevex.lime.hlsdk.models.renderer.TextureProvider
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.Hittable
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.HittableModel
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ModelMatrixHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.PlaneHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ScreenPositionHolder
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ScreenSelectedModelProvider
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.Transformable
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.TransformableModel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * TextureProvider calls such as createTexture, getTexture and release are forwarded to
 * textureProvider through delegation.
 */
class TelestrationDrawableKnowledge(
    textureProvider: TextureProvider,
    owner: String,
    uid: String,
    zIndex: Int,
    private val modelMatrixHolder: ModelMatrixHolder,
    private val planeHolder: PlaneHolder,
) :
    TelestrationDrawable(
        owner,
        uid,
        zIndex,
        "#FF0000"
    ), TextureProvider by textureProvider, Hittable, Transformable, ScreenPositionHolder {
    /**
     * planeHolder.plane and pose are evaluated once, when the object is constructed.
     */
    private val hittableModel = HittableModel(uid, owner, planeHolder.plane, pose)
    private val transformableModel = TransformableModel(uid, owner, planeHolder.plane, pose)

    /**
     * This gets the holder itself rather than its current plane.
     */
    private val screenSelectedModelProvider =
        ScreenSelectedModelProvider(uid, owner, planeHolder, pose)

    init {
        // Marks the drawable as an overlay image for the base class.
        mDrawableType = TelestrationType.OVERLAY_IMAGES
    }

    /**
     * The buffer is direct and in native byte order so GL can read it from a client pointer: 8
     * floats × 4 bytes = 32 bytes.
     */
    private val textureBuffer: FloatBuffer = ByteBuffer
        .allocateDirect(TEXTURE_COORDINATES.size * SIZE_OF_FLOAT)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .also {
            it.put(TEXTURE_COORDINATES)
            // After put, the position is 8, so it is reset to 0 so that GL reads from the first
            // coordinate.
            it.position(0)
        }

    override fun setupGL() {
        // Returns early only if the texture is still present. After pause released it, setup runs
        // again.
        if (mInitialized && getTexture() != null) return
        createImageTexture()
        super.setupGL()
    }

    override fun tearDown() {
        // Clearing the flag makes the next render call setupGL again.
        mInitialized = false
        release()
    }

    override fun pause() {
        release()
    }

    override fun resume() {
        createImageTexture()
    }

    private fun createImageTexture() {
        createTexture()
        // If getTexture still returns null, the plane is left unchanged, and render returns early
        // until a later setup succeeds.
        getTexture()?.let { planeHolder.updatePlane(texture = it) }
    }

    /**
     * Read from the holder on every access, so poses applied by update reach render.
     */
    val pose: FloatArray
        get() = modelMatrixHolder.pose

    override fun render(shader: Shader, rect: Rect) {
        if (!mInitialized) {
            synchronized(this) { // Prevents simultaneous initialization attempts across multiple threads.
                setupGL()
            }
        }
        // A missing texture clears the flag so that the next frame retries setup.
        val texture = getTexture() ?: run {
            mInitialized = false
            return
        }
        if (!planeHolder.isInitialized) {
            mInitialized = false
            return
        }
        val plane = planeHolder.plane
        val aTextureCoordinateLocation = shader.getAttribLocation("a_textureCoordinate")
        val sTextureLocation = shader.getUniformLocation("s_texture")
        val modelMatrixLocation = shader.getUniformLocation("modelMatrix")
        val zIndexLocation = shader.getUniformLocation("z_index")
        GLES30.glUniformMatrix4fv(modelMatrixLocation, 1, false, pose, 0)
        // The value comes from TelestrationDepthManager.invalidateOpenGLZIndex. For example, the
        // third drawable in gssZIndex order gets 0.02.
        GLES30.glUniform1f(zIndexLocation, openGLZIndex)

        // Enable blending for transparency
        GLES30.glEnable(GLES30.GL_BLEND)

        // Enable depth testing for 3D ordering
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        // Standard alpha blending: output = src × srcAlpha + dst × (1 − srcAlpha).
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Bind the texture
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        texture.bind()
        // Sampler unit 0 matches the GL_TEXTURE0 unit bound above.
        GLES30.glUniform1i(sTextureLocation, 0)
        // Two floats per vertex, tightly packed (stride 0), giving four UV pairs.
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation,
            2, GLES30.GL_FLOAT, false, 0, textureBuffer
        )
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation)
        plane.render(shader.program())

        //Disable Blend and Depth tests
        GLES30.glDisable(GLES30.GL_BLEND)
        // Turned off again so that later draws with other shaders are unaffected.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST)
    }

    /*
     * Update the current drawable states (pose and gssZIndex) on each update message.
     * The pose is updated through the model matrix holder
     * and Z - index as per the latest update.
     * Return true if the pose or the gssZIndex changed, false otherwise.
     *
     */
    fun update(modelMatrix: FloatArray, gssZIndex: Int): Boolean {
        // Combines the pose change reported by the holder with the check below. Example: same
        // pose, gssZIndex 3→5 returns true.
        var hasUpdate = modelMatrixHolder.updatePose(modelMatrix)
        // openGLZIndex is not recomputed here. It changes only when invalidateOpenGLZIndex runs
        // again.
        if (this.gssZIndex != gssZIndex) {
            hasUpdate = true
            this.gssZIndex = gssZIndex
        }
        return hasUpdate
    }

    /**
     * Uses the plane and pose captured when the object was constructed.
     */
    override fun hitTest(screenPoint: PointF, screenRect: Rect) =
        hittableModel.hitTest(screenPoint, screenRect)

    override fun getScreenPosition(screenRect: Rect): QkoSelectedModel? =
        screenSelectedModelProvider.getScreenPosition(screenRect)

    override fun translate(screenFrom: PointF, screenTo: PointF, screenRect: Rect) =
        transformableModel.translate(screenFrom, screenTo, screenRect)

    override fun scaleWithDelta(scaleDelta: Float, screenRect: Rect) =
        transformableModel.scaleWithDelta(scaleDelta, screenRect)

    companion object {
        private const val SIZE_OF_FLOAT = 4
        // The UV order must match the plane's vertex order, or the image appears flipped or
        // rotated.
        private val TEXTURE_COORDINATES = floatArrayOf(
            0f, 1f, // Top left
            0f, 0f, // Bottom left
            1f, 0f, // Bottom right
            1f, 1f  // Top right
        )
    }
}
