/*
 * Renders one RGBA image for a single shader role as one texture with its own texture matrix,
 * coordinate buffer and shader names built from the role name. Frames come in through
 * updateWithHandle or update, which upload the pixels and raise textureNeedsUpdate when size or
 * mirroring changes. enable then recomputes the texture matrix only when that flag is set or the
 * target rect size changed, and binds the texture through activateTexture. Between setup and
 * tearDown the instance is registered on the default EventBus, so photo transformation changes
 * also raise the flag and force a new matrix on the next enable.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.PhotoTransformationMatrixChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.util.Locale

class RenderableARGB(
        shaderRole: ShaderRole,
        textureWidth: Int,
        textureHeight: Int,
        isLocal: Boolean,
        useExternalTexture: Boolean = false
): Renderable(shaderRole, textureWidth, textureHeight, isLocal) {
    // Shader data
    private val textureMatrixHandle: String
    /**
     * Starts as identity and is replaced with a new array whenever the coordinates are recomputed,
     * so primaryTextureMatrix returns whichever array is current.
     */
    private var textureMatrix = FloatArray(TEXTURE_MATRIX_SIZE)

    // Textures
    private val texture: TextureRaw

    // Texture coordinates
    private val coordinates: FloatBuffer

    // Shader Handles
    private val textureHandle: String
    private val locationHandle: String

    /**
     * Every shader name comes from the lowercased role name: a role named FOO gives
     * u_fooTextureMatrix, a_fooRGBACoordinate and s_fooRGBA.
     */
    init {
        // Setup Shader data
        textureMatrixHandle = "u_${shaderRole.name.lowercase(
            Locale.getDefault()
        )}TextureMatrix"
        Matrix.setIdentityM(textureMatrix, 0)

        // Setup Textures
        texture = TextureRaw(
            shaderRole.name.lowercase(
                Locale.getDefault()
            ),
            textureWidth,
            textureHeight,
            GLES20.GL_RGBA,
            InternalImageFormat.RGB,
            useExternalTexture
        )

        // Setup Coordinates
        coordinates = TextureCoordinates.newInstance()

        // Setup Handles
        textureHandle = "a_${shaderRole.name.lowercase(
            Locale.getDefault()
        )}RGBACoordinate"
        locationHandle = "s_${shaderRole.name.lowercase(
            Locale.getDefault()
        )}RGBA"

        // Set needs update
        textureNeedsUpdate.compareAndSet(false, true)

        // Set time stamp
        timeStamp = -1
    }

    override val textures: Array<Texture> get() = arrayOf(texture)

    override val inputImageType: Buffer.ImageEnum
        get() = Buffer.ImageEnum.ARGB

    /**
     * The check keeps repeated setup calls from registering this instance on EventBus a second
     * time.
     */
    override fun setup() {
        super.setup()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Unregistering here stops transformation events from reaching this instance after teardown.
     */
    override fun tearDown() {
        super.tearDown()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Only raises the flag; the matrix itself is rebuilt on the next enable, on whatever thread
     * draws.
     */
    @Subscribe
    fun handlePhotoTransformationMatrixChangedEvent(event: PhotoTransformationMatrixChangedEvent) {
        Timber.d("handlePhotoTransformationMatrixChangedEvent:$event")
        textureNeedsUpdate.compareAndSet(false, true)
    }

    /**
     * Requires handle.buffer to be non-null, because the !! calls throw otherwise; the rewind to
     * position 0 makes the upload read from the start of the data.
     */
    override fun updateWithHandle(handle: BufferHandle) {
        Timber.d("updateWithHandle")
        val dataBuffer = handle.bufferData
        val width = handle.buffer!!.width
        val height = handle.buffer!!.height
        val mirrorX = handle.buffer!!.mirrorX
        val mirrorY = handle.buffer!!.mirrorY
        dataBuffer.position(0)
        update(dataBuffer, width, height, mirrorX, mirrorY)
    }

    /**
     * The pixels are uploaded on every call, but the flag is raised only when size or mirroring
     * differs from the stored values; for example, going from 640x480 to 480x640 forces a new
     * texture matrix.
     */
    fun update(bb: ByteBuffer?, width: Int, height: Int, mirrorX: Boolean, mirrorY: Boolean) {
        texture.update(bb, width, height, mirrorX, mirrorY)
        if (this.width != width || this.height != height || mirrorX != this.mirrorX || mirrorY != this.mirrorY) {
            this.width = width
            this.height = height
            this.mirrorX = mirrorX
            this.mirrorY = mirrorY
            textureNeedsUpdate.compareAndSet(false, true)
        }
    }

    /**
     * Points the texture at an existing texture id instead of one this class uploads to.
     */
    fun setTextureId(textureId: Int) { texture.textureId = textureId }

    /**
     * Coordinates are refreshed first, so the matrix passed to activateTexture matches the current
     * rect.
     */
    override fun enable(shader: Shader, textureLocation: Int, rect: RectF, skipScale: Boolean) {
        updateTextureCoordinates(rect, skipScale)
        activateTexture(
            texture,
            TextureHandlers(shader, locationHandle, textureHandle, textureMatrixHandle),
            textureLocation,
            textureMatrix,
            coordinates
        )
    }

    /**
     * Only the coordinate attribute is disabled; nothing is unbound from the texture unit.
     */
    override fun disable(shader: Shader) {
        shader.disableVertexAttrib(textureHandle)
    }

    /**
     * The matrix is recomputed when the flag is set or when the rect's size differs from the
     * cached screen size, which is then updated to the rect's truncated size.
     */
    private fun updateTextureCoordinates(rect: RectF, skipScale: Boolean) {
        if (textureNeedsUpdate.get() || rect.width() != screenWidth.toFloat() || rect.height() != screenHeight.toFloat()) {
            Timber.v("Updating texture coordinates for Rect: ${rect.width()}x${rect.height()}")
            screenWidth = rect.width().toInt()
            screenHeight = rect.height().toInt()

            // With skipScale, no photo transformation is applied; otherwise the inverted matrix
            // from HLGssVideoManager is folded in.
            textureMatrix = if (skipScale) {
                createTextureMatrixForTexture(texture, rect)
            } else {
                val photoTransformationMatrix = HLGssVideoManager.invertedPhotoTransformationMatrix
                createTextureMatrixForTexture(texture, rect, photoTransformationMatrix)
            }
            // Clears the flag, so later enable calls reuse the matrix until a frame, event or rect
            // change raises it again.
            textureNeedsUpdate.compareAndSet(true, false)
        }
    }

    override val primaryTextureCoordinates: FloatBuffer get() = coordinates

    override val primaryTextureMatrix get() = textureMatrix

    override val primaryTexture: TextureRaw get() = texture

    /**
     * A single sampler is used, so one texture unit starting at textureLocation is enough.
     */
    override val numberOfLocations get() = NUMBER_OF_LOCATIONS

    companion object {
        private const val NUMBER_OF_LOCATIONS = 1
        private const val TEXTURE_MATRIX_SIZE = 16
    }
}
