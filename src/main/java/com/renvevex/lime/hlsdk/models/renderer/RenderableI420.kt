/*
 * Renders a planar I420 frame as three single-channel textures, Y, U and V, each with its own
 * texture matrix, coordinate buffer and shader names built from the role name. updateWithHandle
 * slices one byte buffer into the three planes by stride and uploads each one. enable binds them
 * to three consecutive texture units after lazily recomputing all three matrices. The matrices are
 * rebuilt when the frame size changes, when a mirror change recorded by updateMirrorX or
 * updateMirrorY reaches the next frame, when the target rect size changes, or when a photo
 * transformation event arrives while the instance is registered between setup and tearDown.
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
import java.nio.FloatBuffer
import java.util.Locale

class RenderableI420(
        shaderRole: ShaderRole,
        textureWidth: Int,
        textureHeight: Int,
        isLocal: Boolean
): Renderable(shaderRole, textureWidth, textureHeight, isLocal) {

    // Shader data
    private val textureYMatrixHandle: String
    private val textureUMatrixHandle: String
    private val textureVMatrixHandle: String
    /**
     * All three matrices start as identity and are always replaced together in
     * updateTextureCoordinates.
     */
    private var textureYMatrix = FloatArray(TEXTURE_MATRIX_SIZE)
    private var textureUMatrix = FloatArray(TEXTURE_MATRIX_SIZE)
    private var textureVMatrix = FloatArray(TEXTURE_MATRIX_SIZE)

    // Video Texture Mirror
    private var mirrorXChanged = false
    private var mirrorYChanged = false

    // Video Effect
    var videoEffect = 0
        private set

    // Textures
    private val textureY: TextureRaw
    private val textureU: TextureRaw
    private val textureV: TextureRaw

    // Texture coordinates
    private val coordinatesY: FloatBuffer
    private val coordinatesU: FloatBuffer
    private val coordinatesV: FloatBuffer

    // Shader handles
    private val textureYHandle: String
    private val textureUHandle: String
    private val textureVHandle: String
    private val locationYHandle: String
    private val locationUHandle: String
    private val locationVHandle: String

    /**
     * Names follow the role: a role named FOO gives u_fooTextureYMatrix, a_fooYCoordinate and
     * s_fooY, with matching U and V variants.
     */
    init {
        // Setup Shader data
        textureYMatrixHandle =
            "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureYMatrix"
        textureUMatrixHandle =
            "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureUMatrix"
        textureVMatrixHandle =
            "u_" + shaderRole.name.lowercase(Locale.getDefault()) + "TextureVMatrix"
        Matrix.setIdentityM(textureYMatrix, 0)
        Matrix.setIdentityM(textureUMatrix, 0)
        Matrix.setIdentityM(textureVMatrix, 0)

        // Setup Textures
        textureY = TextureRaw(
            shaderRole.name.lowercase(Locale.getDefault()) + "Y",
            textureWidth,
            textureHeight,
            GLES20.GL_LUMINANCE,
            InternalImageFormat.Y
        )
        textureU = TextureRaw(
            shaderRole.name.lowercase(Locale.getDefault()) + "U",
            textureWidth,
            textureHeight,
            GLES20.GL_LUMINANCE,
            InternalImageFormat.U
        )
        textureV = TextureRaw(
            shaderRole.name.lowercase(Locale.getDefault()) + "V",
            textureWidth,
            textureHeight,
            GLES20.GL_LUMINANCE,
            InternalImageFormat.V
        )

        // Setup Coordinates
        coordinatesY = TextureCoordinates.newInstance()
        coordinatesU = TextureCoordinates.newInstance()
        coordinatesV = TextureCoordinates.newInstance()

        // Setup Handles
        textureYHandle =
            "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "YCoordinate"
        textureUHandle =
            "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "UCoordinate"
        textureVHandle =
            "a_" + shaderRole.name.lowercase(Locale.getDefault()) + "VCoordinate"
        locationYHandle = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "Y"
        locationUHandle = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "U"
        locationVHandle = "s_" + shaderRole.name.lowercase(Locale.getDefault()) + "V"

        // Set Needs update
        textureNeedsUpdate.compareAndSet(false, true)

        // Set timestamp
        timeStamp = -1
    }

    override val inputImageType: Buffer.ImageEnum
        get() = Buffer.ImageEnum.I420

    override val textures: Array<Texture> get() = arrayOf(textureY, textureU, textureV)

    /**
     * Expects the planes one after another in one buffer: Y takes yStride*height bytes, then U
     * takes uvStride*halfHeight bytes, then V follows. With 640x480, a yStride of 640 and a
     * uvStride of 320, U starts at byte 307200 and V at 384000. The uploads use this instance's
     * mirror fields, not the buffer's.
     */
    override fun updateWithHandle(handle: BufferHandle) {
        val dataBuffer = handle.bufferData
        val width = handle.buffer!!.width
        val height = handle.buffer!!.height
        // Chroma planes are half size and odd sizes round up, e.g. 641x481 gives 321x241.
        val halfWidth = (width + 1) / 2
        val halfHeight = (height + 1) / 2
        val sizeY = handle.buffer!!.yStride * height
        val sizeUV = handle.buffer!!.uvStride * halfHeight
        // clear resets the limit to capacity before each plane, so the previous upload cannot
        // shorten the readable range for the next plane.
        dataBuffer.clear()
        dataBuffer.position(0)
        textureY.update(
            dataBuffer,
            width,
            height,
            handle.buffer!!.yStride,
            mirrorX,
            mirrorY
        )
        dataBuffer.clear()
        dataBuffer.position(sizeY)
        textureU.update(
            dataBuffer,
            halfWidth,
            halfHeight,
            handle.buffer!!.uvStride,
            mirrorX,
            mirrorY
        )
        dataBuffer.clear()
        dataBuffer.position(sizeY + sizeUV)
        textureV.update(
            dataBuffer,
            halfWidth,
            halfHeight,
            handle.buffer!!.uvStride,
            mirrorX,
            mirrorY
        )
        // A size change or a pending mirror change raises the flag once, and the pending mirror
        // markers are cleared here.
        if (width != this.width
            || height != this.height
            || mirrorXChanged || mirrorYChanged
        ) {
            this.width = width
            this.height = height
            mirrorXChanged = false
            mirrorYChanged = false
            textureNeedsUpdate.compareAndSet(false, true)
        }
    }

    /**
     * Uses the units textureLocation, textureLocation + 1 and textureLocation + 2 for Y, U and V,
     * which matches numberOfLocations of 3.
     */
    override fun enable(shader: Shader, textureLocation: Int, rect: RectF, skipScale: Boolean) {
        updateTextureCoordinates(rect, skipScale)
        activateTexture(
            textureY,
            TextureHandlers(
                shader,
                locationYHandle,
                textureYHandle,
                textureYMatrixHandle
            ),
            textureLocation,
            textureYMatrix,
            coordinatesY
        )
        activateTexture(
            textureU,
            TextureHandlers(
                shader,
                locationUHandle,
                textureUHandle,
                textureUMatrixHandle
            ),
            textureLocation + 1,
            textureUMatrix,
            coordinatesU
        )
        activateTexture(
            textureV,
            TextureHandlers(
                shader,
                locationVHandle,
                textureVHandle,
                textureVMatrixHandle
            ),
            textureLocation + 2,
            textureVMatrix,
            coordinatesV
        )
    }

    /**
     * Disables all three coordinate attributes that enable turned on.
     */
    override fun disable(shader: Shader) {
        shader.disableVertexAttrib(textureYHandle)
        shader.disableVertexAttrib(textureUHandle)
        shader.disableVertexAttrib(textureVHandle)
    }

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
     * Only raises the flag, so the three matrices are rebuilt on the next enable.
     */
    @Subscribe
    fun handlePhotoTransformationMatrixChangedEvent(event: PhotoTransformationMatrixChangedEvent) {
        Timber.d("handlePhotoTransformationMatrixChangedEvent:$event")
        textureNeedsUpdate.compareAndSet(false, true)
    }

    /**
     * Returns early only when the flag is clear and the rect's truncated width and height equal
     * the cached screen size.
     */
    private fun updateTextureCoordinates(rect: RectF, skipScale: Boolean) {
        if (!textureNeedsUpdate.get() && rect.width()
                    .toInt() == screenWidth && rect.height().toInt() == screenHeight
        ) {
            return
        }
        screenWidth = rect.width().toInt()
        screenHeight = rect.height().toInt()
        // A null matrix means no photo transformation, which is used when skipScale is set.
        val photoTransformationMatrix: FloatArray? =
            if (skipScale) null else HLGssVideoManager.invertedPhotoTransformationMatrix
        // Each plane's matrix is built from that plane's own texture, so U and V take their
        // half-size uploads into account.
        textureYMatrix = createTextureMatrixForTexture(textureY, rect, photoTransformationMatrix)
        textureUMatrix = createTextureMatrixForTexture(textureU, rect, photoTransformationMatrix)
        textureVMatrix = createTextureMatrixForTexture(textureV, rect, photoTransformationMatrix)
        // Clears the flag after all three matrices are replaced.
        textureNeedsUpdate.compareAndSet(true, false)
    }

    /**
     * The Y plane serves as the primary texture, coordinates and matrix for callers of the base
     * class.
     */
    override val primaryTextureCoordinates: FloatBuffer get() = coordinatesY

    override val primaryTextureMatrix: FloatArray get() = textureYMatrix

    override val primaryTexture: TextureRaw get() = textureY

    override val numberOfLocations get() = NUMBER_OF_LOCATIONS

    /**
     * Takes effect on the next updateWithHandle, which uploads with the new value and raises the
     * flag.
     */
    fun updateMirrorX(mirrorX: Boolean) {
        this.mirrorX = mirrorX
        mirrorXChanged = true
    }

    /**
     * Works like updateMirrorX: the change is recorded here and applied when the next frame is
     * uploaded.
     */
    fun updateMirrorY(mirrorY: Boolean) {
        this.mirrorY = mirrorY
        mirrorYChanged = true
    }

    /**
     * Only stores the value; this class does not read it when drawing.
     */
    fun updateVideoEffect(videoEffect: Int) {
        this.videoEffect = videoEffect
    }

    companion object {
        private const val NUMBER_OF_LOCATIONS = 3
        private const val TEXTURE_MATRIX_SIZE = 16
    }
}
