/*
 * Holds one frame's pixels in a direct ByteBuffer, together with its size, rotation, pixel format,
 * plane strides, capture time, AR metadata and mirror flags. setDimensions sets the format first
 * so that its setter picks the bytes per pixel, then resizes the byte buffer and records the time.
 * The byte buffer is reallocated only when the byte count changes. Read and write counters,
 * guarded by the object's monitor, let holders mark the buffer as in use, and locked reports
 * whether any holder remains.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import java.lang.reflect.Method
import java.nio.ByteBuffer
import timber.log.Timber

@Suppress("WeakerAccess", "MagicNumber")
class Buffer(val id: Int) {
    /**
     * System.nanoTime value from the last setDimensions call.
     */
    var timeStamp: Long = 0
        private set

    private var byteBuffer: ByteBuffer? = null

    var width = 0
        private set
    var height = 0
        private set
    var rotation = 0
        private set
    var imageType = ImageEnum.ARGB
        private set(type) {
            field = type
            // Bytes per pixel follow the image type; other types keep the current value.
            bytesPerPixel = when (type) {
                ImageEnum.ARGB, ImageEnum.BGRA, ImageEnum.ABGR -> ARGB_BYTES_PER_PIXEL
                ImageEnum.NV21, ImageEnum.I420 -> NV21_I420_BYTES_PER_PIXEL
                else -> {
                    Timber.d(
                        "Updating image type $type " +
                            "doesn't affect stride=$bytesPerPixel"
                    )
                    bytesPerPixel
                }
            }
        }
    /**
     * Bytes per pixel used for sizing: 4 for the ARGB family, 2 for NV21 and I420, and 3 right
     * after construction.
     */
    private var bytesPerPixel = 0
    /**
     * Byte count of the current allocation, which resizeBuffer compares against.
     */
    private var size = 0
    /**
     * Plain counters rather than thread locks; each lock or unlock call moves its counter by one.
     */
    private var writeLock = 0
    private var readLock = 0
    var yStride = 0
        private set
    var uvStride = 0
        private set
    var arMetaData: ARMetaData? = null
    var mirrorX = false
    var mirrorY = false

    fun locked(): Boolean {
        synchronized(this) {
            return readLock != 0 || writeLock != 0
        }
    }

    // Duplicate so each caller gets its own position, starting at 0.
    val data: ByteBuffer
        get() {
            val duplicate = checkNotNull(byteBuffer) {
                "Trying to get data with null byteBuffer"
            }.duplicate()
            duplicate.position(0)
            return duplicate
        }

    /**
     * Returns the count from before the increment, so the first lockRead returns 0.
     */
    fun lockRead(): Int {
        synchronized(this) {
            val count = readLock
            readLock++
            return count
        }
    }

    fun unlockRead(): Int {
        synchronized(this) {
            val count = readLock
            readLock--
            return count
        }
    }

    fun lockWrite(): Int {
        synchronized(this) {
            val count = writeLock
            writeLock++
            return count
        }
    }

    fun unlockWrite(): Int {
        synchronized(this) {
            val count = writeLock
            writeLock--
            return count
        }
    }

    private fun timestamp() {
        timeStamp = System.nanoTime()
    }

    /**
     * The format is set before resizing because its setter picks bytesPerPixel. Example: 1280x720
     * ABGR gives 3,686,400 bytes, and 1280x720 I420 gives 1,843,200 bytes with yStride 1280 and
     * uvStride 640. Other formats leave the strides unchanged.
     */
    fun setDimensions(
        width: Int,
        height: Int,
        rotation: Int,
        imageType: ImageEnum
    ) {
        this.imageType = imageType

        this.width = width
        this.height = height
        this.rotation = rotation

        resizeBuffer(width * height * bytesPerPixel)

        if (imageType == ImageEnum.NV21 || imageType == ImageEnum.I420) {
            yStride = width
            uvStride = width / 2
        }

        timestamp()
    }

    fun setDimensions(
        width: Int,
        height: Int,
        yStride: Int,
        uvStride: Int,
        rotation: Int,
        imageType: ImageEnum
    ) {
        // Any other format throws IllegalArgumentException.
        require(imageType == ImageEnum.NV21 || imageType == ImageEnum.I420) {
            "Stride is only valid for NV21 and I420"
        }
        this.imageType = imageType

        this.width = width
        this.height = height
        this.rotation = rotation

        this.yStride = yStride
        this.uvStride = uvStride

        // The size comes from the Y stride rather than the width; for example, NV21 with yStride
        // 1344 at height 720 gives 1,935,360 bytes.
        resizeBuffer(yStride * height * bytesPerPixel)

        timestamp()
    }

    // Reallocate only when the size changes.
    private fun resizeBuffer(updatedSize: Int) {
        if (byteBuffer == null || updatedSize != size) {
            // The old direct buffer's native memory is released before the new buffer is
            // allocated.
            if (byteBuffer?.isDirect == true) {
                byteBuffer?.let { cleanDirectBuffer(it) }
            }
            byteBuffer = ByteBuffer.allocateDirect(updatedSize)
        }

        byteBuffer?.position(0)

        size = updatedSize
    }

    // DirectByteBuffer lacks deterministic free(); release its native memory through the cleaner reflectively.
    private fun cleanDirectBuffer(buffer: ByteBuffer) {
        try {
            val cleaner = buffer.javaClass.getMethod("cleaner").invoke(buffer)
            if (cleaner != null) {
                val cleanerClass = cleaner.javaClass
                if (cleanerClass != null) {
                    val clean: Method? = cleanerClass.getMethod("clean")
                    clean?.invoke(cleaner)
                }
            }
        } catch (ignored: Exception) {
        }
    }

    enum class ImageEnum {
        BGRA, ABGR, ARGB, NV21, NV12, I420
    }

    companion object {
        private const val DEFAULT_WIDTH = 800
        private const val DEFAULT_HEIGHT = 600
        private const val DEFAULT_BYTES_PER_PIXEL = 3
        private const val ARGB_BYTES_PER_PIXEL = 4
        private const val NV21_I420_BYTES_PER_PIXEL = 2
    }

    init {
        width = DEFAULT_WIDTH
        height = DEFAULT_HEIGHT
        imageType = ImageEnum.ARGB
        // Overrides the 4 chosen by the imageType setter just above, so the default buffer is
        // 800*600*3 = 1,440,000 bytes.
        bytesPerPixel = DEFAULT_BYTES_PER_PIXEL
        resizeBuffer(width * height * bytesPerPixel)
    }
}
