/*
 * Keeps a GLES 2D texture whose allocated size (textureWidth by textureHeight) can be larger than
 * the image it holds (width by height). Construction allocates storage, sets linear filtering and
 * edge clamping, and fills it with a fill byte. Each update grows the storage if needed, refills
 * it when the image size changes, uploads pixels at the origin and stores in coordinates the
 * fraction of the texture the image covers. With useExternalTexture no texture name is generated
 * or deleted here: whatever textureId holds is bound, and storage follows the image size exactly.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.Arrays

class TextureRaw(
    name: String,
    private var textureWidth: Int,
    private var textureHeight: Int,
    private var imageType: Int,
    private var internalFormat: InternalImageFormat,
    private val useExternalTexture: Boolean = false
) : Texture(name) {

    /**
     * Gets mirror x.
     *
     * @return the mirror X
     */
    var isMirrorX = false
        private set

    /**
     * Gets mirror y.
     *
     * @return the mirror Y
     */
    var isMirrorY = false
        private set

    /**
     * Gets texture id.
     *
     * @return the texture id
     */
    var textureId = 0

    /**
     * Holds the generated texture name for glDeleteTextures; it stays null when useExternalTexture
     * is set.
     */
    private var idBuffer: IntBuffer? = null


    /**
     * Strides are bytes per pixel; the fill byte is 0 for RGB and Y formats and 127 for every
     * other format.
     */
    companion object {
        /**
         * The constant MIN_TEXTURE_SIZE.
         */
        private const val MIN_TEXTURE_SIZE = 64

        /**
         * The constant STRIDE_LUMINANCE.
         */
        private const val STRIDE_LUMINANCE = 1

        /**
         * The constant STRIDE_LUMINANCE_ALPHA.
         */
        private const val STRIDE_LUMINANCE_ALPHA = 2

        /**
         * The constant STRIDE_RGB.
         */
        private const val STRIDE_RGB = 3

        /**
         * The constant STRIDE_RGBA.
         */
        private const val STRIDE_RGBA = 4

        /**
         * The constant ALL_BLACK_COLOR.
         */
        private const val ALL_BLACK_COLOR: Byte = 0

        /**
         * The constant VU_COLOR.
         */
        private const val VU_COLOR: Byte = 127
    }

    init {
        // width and height start equal to the allocation and afterwards track the last uploaded
        // image.
        width = textureWidth
        height = textureHeight
        createTexture()
    }

    override fun bind() {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
    }

    /**
     * textureId and idBuffer are reset even when nothing is deleted, so a second call does nothing
     * further.
     */
    override fun destroy() {
        if (textureId != 0) {
            idBuffer?.let {
                if (!useExternalTexture) {
                    GLES30.glDeleteTextures(1, it)
                }
            }
        }
        textureId = 0
        idBuffer = null
    }

    /**
     * Update. The buffer is treated as if it is identical to an internal byte array with identical stride and width.
     *
     * @param data the data
     * @param width the width
     * @param height the height
     * @param mirrorX the mirror x
     * @param mirrorY the mirror y
     */
    fun update(
        data: ByteBuffer?,
        width: Int,
        height: Int,
        mirrorX: Boolean = false,
        mirrorY: Boolean = false
    ) {
        // An external texture is reallocated whenever the size differs; an owned one only when the
        // image exceeds capacity, so a 100×50 image in a 128×64 texture reuses the storage.
        if (useExternalTexture) {
            if (width != textureWidth || height != textureHeight) {
                resizeTexture(width, height)
            }
        } else if (width > textureWidth || height > textureHeight) {
            resizeTexture(width, height)
        }

        // A size change refills the whole texture so texels beyond the new image do not keep
        // pixels from an earlier, larger one.
        if (width != this.width || height != this.height) {
            blackenImage()
        }
        this.width = width
        this.height = height
        isMirrorX = mirrorX
        isMirrorY = mirrorY
        // Unpack alignment 1 means source rows carry no padding, which an RGB row of 3 pixels (9
        // bytes) needs.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, 1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        // data is read from its current position onward.
        GLES30.glTexSubImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            0,
            0,
            width,
            height,
            imageType,
            GLES30.GL_UNSIGNED_BYTE,
            data
        )
        // A 100×50 image in a 128×64 texture gives 0.78125 for both the horizontal and the
        // vertical fraction.
        coordinates?.let {
            it[0] = 0f
            it[1] = 0f
            it[2] = width.toFloat() / textureWidth
            it[3] = height.toFloat() / textureHeight
        }
    }

    /**
     * Update.
     *
     * @param data the data
     * @param width the width
     * @param height the height
     * @param stride the stride
     * @param mirrorX the mirror x
     * @param mirrorY the mirror y
     */
    fun update(
        data: ByteBuffer?,
        width: Int,
        height: Int,
        stride: Int,
        mirrorX: Boolean = false,
        mirrorY: Boolean = false
    ) {
        if (useExternalTexture) {
            if (width != textureWidth || height != textureHeight) {
                resizeTexture(width, height)
            }
        } else if (width > textureWidth || height > textureHeight) {
            resizeTexture(width, height)
        }

        if (width != this.width || height != this.height) {
            blackenImage()
        }
        this.width = width
        this.height = height
        isMirrorX = mirrorX
        isMirrorY = mirrorY
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1)
        GLES30.glPixelStorei(GLES30.GL_PACK_ALIGNMENT, 1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        // Otherwise each row is uploaded on its own. Rows start stride pixels apart in data, and
        // width pixels of each row are copied into a tight buffer.
        if (stride == width) {
            GLES30.glTexSubImage2D(
                GLES30.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                imageType,
                GLES30.GL_UNSIGNED_BYTE,
                data
            )
        } else {
            // stride and width are in pixels, and bpp turns them into byte offsets measured from
            // data's starting position.
            val offset = data?.position() ?: 0
            val bpp = getStrideByImageType()
            val box = ByteBuffer.allocateDirect(width * bpp)
            for (h in 0 until height) {
                // The limit is set before the position, because a position past the current limit
                // throws. For RGBA with width 100, stride 128 and offset 0, row 2 spans bytes 1024
                // to 1424. Afterwards data's position and limit are left at the end of the last
                // row.
                data?.limit(offset + (h * stride + width) * bpp)
                data?.position(offset + h * stride * bpp)
                box.clear()
                box.put(data)
                // Rewinding box lets the upload read the copied row from its start; each row is
                // written one texel high at y = h.
                box.position(0)
                GLES30.glTexSubImage2D(
                    GLES30.GL_TEXTURE_2D,
                    0,
                    0,
                    h,
                    width,
                    1,
                    imageType,
                    GLES30.GL_UNSIGNED_BYTE,
                    box
                )
            }
        }

        coordinates?.let {
            it[0] = 0f
            it[1] = 0f
            it[2] = width.toFloat() / textureWidth
            it[3] = height.toFloat() / textureHeight
        }
    }

    /**
     * Storage is specified with no data, using imageType as both the internal and the pixel
     * format. coordinates are then reset to the full texture and the storage is filled.
     */
    private fun createTexture() {
        if (!useExternalTexture) {
            idBuffer = IntBuffer.allocate(1).also {
                GLES30.glGenTextures(1, it)
                textureId = it.array()[0]
            }
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            imageType,
            textureWidth,
            textureHeight,
            0,
            imageType,
            GLES30.GL_UNSIGNED_BYTE,
            null
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )
        coordinates?.let {
            it[0] = 0f
            it[1] = 0f
            it[2] = 1f
            it[3] = 1f
        }
        blackenImage()
    }

    /**
     * Fills the whole allocation, not just the image area; a 128×64 RGBA texture takes 32768
     * bytes.
     */
    private fun blackenImage() {
        val stride: Int = getStrideByImageType()
        val byteArgb: Byte = getColorByImageFormat()
        val m = ByteBuffer.allocateDirect(textureWidth * textureHeight * stride)
        val b = ByteArray(textureWidth * textureHeight * stride)
        Arrays.fill(b, byteArgb)
        m.put(b)
        m.position(0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
        GLES30.glTexSubImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            0,
            0,
            textureWidth,
            textureHeight,
            imageType,
            GLES30.GL_UNSIGNED_BYTE,
            m
        )
    }

    /**
     * Any type not listed, GL_RGB included, counts as 3 bytes per pixel.
     */
    private fun getStrideByImageType(): Int {
        return when (imageType) {
            GLES30.GL_RGBA -> STRIDE_RGBA
            GLES30.GL_LUMINANCE -> STRIDE_LUMINANCE
            GLES30.GL_LUMINANCE_ALPHA -> STRIDE_LUMINANCE_ALPHA
            else -> STRIDE_RGB
        }
    }
    private fun getColorByImageFormat(): Byte {
        return when (internalFormat) {
            InternalImageFormat.RGB,
            InternalImageFormat.Y -> ALL_BLACK_COLOR
            else -> VU_COLOR
        }
    }

    /**
     * destroy clears textureId, so an external id is saved first and put back, letting
     * createTexture re-specify storage on the same name.
     */
    private fun resizeTexture(width: Int, height: Int) {
        if (useExternalTexture) {
            textureWidth = width
            textureHeight = height
        } else {
            textureWidth = findTextureSize(width)
            textureHeight = findTextureSize(height)
        }
        val externalId = textureId
        destroy()
        if (useExternalTexture) {
            textureId = externalId
        }
        createTexture()
    }

    /**
     * Doubles from 64 until the size is reached: 100 gives 128, 64 stays 64, and 0 or a negative
     * value gives 64.
     */
    private fun findTextureSize(width: Int): Int {
        var size = MIN_TEXTURE_SIZE
        while (width > size) {
            size *= 2
        }
        return size
    }
}
