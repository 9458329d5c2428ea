/*
 * Routes video frames between producers and renderers through fixed-size BufferRing instances.
 * There is one local I420 ring shared by the camera image and NV21 writers, a two-slot ARGB ring
 * for bitmaps, and one ring per remote stream created by addRemoteBuffer. Each writer asks a ring
 * for a write handle, sets the buffer's dimensions and type, copies pixels into bufferData from
 * position 0 and releases the handle; when no handle is free the frame is dropped. readFromRing
 * picks the ring from the renderable's image type and locality and passes the current buffer to
 * BufferHelper. A remote stream's ring must be added before its frames are written or read,
 * otherwise they are ignored.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import com.opentok.android.BaseVideoRenderer
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.ABGR
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.ARGB
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.BGRA
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.I420
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.NV12
import com.renvevex.lime.hlsdk.models.renderer.Buffer.ImageEnum.NV21
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.HashMap
import timber.log.Timber

object BufferManager {
    private const val DEFAULT_RING_SIZE = 3
    private const val ARGB_RING_SIZE = 2
    /**
     * Local frames from both writeYUV420ImageToLocalRing and writeNV21ToRing land here, already
     * rotated and tagged as I420.
     */
    val localI420Ring = BufferRing(DEFAULT_RING_SIZE, "local")
    val argbRing = BufferRing(ARGB_RING_SIZE, "argb")
    val arRing = BufferRing(DEFAULT_RING_SIZE, "ar")
    /**
     * Lookups for an unknown stream id return null, so writes and reads for that stream are
     * silently skipped.
     */
    private val remoteRings: MutableMap<String, BufferRing> = HashMap()

    /**
     * Scratch buffers that hold the unrotated frame before BufferHelper.rotateBuffer writes it
     * into a ring slot: localBuffer serves writeNV21ToRing and transferBuffer serves
     * writeYUV420ImageToLocalRing. The id -1 matches no ring slot, since ring slots are numbered
     * from 0.
     */
    private var localBuffer = Buffer(-1)
    private val transferBuffer = Buffer(-1)

    private const val BLACKOUT_WIDTH = 128
    private const val BLACKOUT_HEIGHT = 128

    /**
     * Recomputed on each access, so every blackout call gets a fresh array.
     */
    private val yuvBlackByteArray: ByteArray
        get() = BufferHelper.getYuvBlackByteArray(BLACKOUT_WIDTH, BLACKOUT_HEIGHT)

    /**
     * For the 128x128 blackout this is 128*128*4 = 65536 zero bytes, one 4-byte pixel each, with
     * every channel including alpha at zero in any of the ARGB, ABGR or BGRA layouts.
     */
    private val argbBlackByteArray: ByteArray
        get() {
            val byteArray = ByteArray(BLACKOUT_WIDTH * BLACKOUT_HEIGHT * 4)
            Arrays.fill(byteArray, 0.toByte())
            return byteArray
        }

    fun getI420Ring(streamId: String): BufferRing? {
        return remoteRings[streamId]
    }

    /**
     * Replaces any existing ring for the same id, discarding its buffers.
     */
    fun addRemoteBuffer(streamId: String) {
        remoteRings[streamId] = BufferRing(DEFAULT_RING_SIZE, "remote:$streamId")
    }

    fun removeRemoteBuffer(streamId: String) {
        remoteRings.remove(streamId)
    }

    /**
     * Copies a remote frame into the stream's ring, then destroys the frame. If the stream has no
     * ring or no write slot is free, nothing is copied and the frame is returned untouched.
     */
    fun writeI420ToRing(streamId: String, frame: BaseVideoRenderer.Frame) {
        val ring = remoteRings[streamId]
        if (ring != null) {
            val handle = ring.getWriteBuffer()
            if (handle != null) {
                handle.buffer.setDimensions(
                    frame.width,
                    frame.height,
                    frame.ystride,
                    frame.uvStride,
                    0,
                    I420,
                )
                val data = handle.bufferData
                data.position(0)
                val frameByteBuffer: ByteBuffer
                // A width that differs from ystride means the rows are padded. The planes are then
                // copied one after another (Y, then U, then V) into a new heap buffer of
                // yplaneSize + 2 * uVplaneSize bytes, for example a 640-wide frame with a 704-byte
                // stride. Otherwise frame.buffer is used directly.
                if (frame.width != frame.ystride) {
                    frameByteBuffer = ByteBuffer.allocate(frame.yplaneSize + frame.uVplaneSize * 2)
                    frameByteBuffer.put(frame.yplane)
                    frameByteBuffer.put(frame.uplane)
                    frameByteBuffer.put(frame.vplane)
                } else {
                    frameByteBuffer = frame.buffer
                }
                // clear() sets position to 0 and limit to capacity, so the put below copies the
                // whole frame from its start. Without it the freshly filled buffer would sit at
                // its end and nothing would be copied. data must have that many bytes remaining,
                // or put throws BufferOverflowException.
                frameByteBuffer.clear()
                data.put(frameByteBuffer)
                // Rewound so the reader starts at the first byte.
                data.position(0)
                handle.release()
                frame.destroy()
            }
        }
    }

    fun writeYUV420ImageToLocalRing(
        img: Image,
        arMetaData: ARMetaData,
        mirrorX: Boolean,
        mirrorY: Boolean,
        rotation: Int
    ) {
        // Checked before taking a write slot, so a wrong format throws IllegalArgumentException
        // without holding any ring buffer.
        require(img.format == ImageFormat.YUV_420_888) { "image format is not YUV420" }
        // No free slot: the image is dropped.
        val imageHandle = localI420Ring.getWriteBuffer() ?: return
        try {
            val width = img.width
            val height = img.height
            val imageFormat =
                PictureManager.getInstance().getYUV420ImageFormat(img)
            when (imageFormat) {
                I420, NV21 -> {
                    // The image is first copied unrotated into transferBuffer at its own width and
                    // height.
                    transferBuffer.setDimensions(width, height, rotation, NV21)
                    val tmpData = transferBuffer.data
                    tmpData.position(0)
                    PictureManager.getInstance()
                        .copyYUV420ImageToBuffer(
                            img,
                            tmpData
                        )

                    tmpData.position(0)
                    // Quarter turns swap the axes: a 640x480 image at rotation 90 or 270 is stored
                    // as 480x640, while 0 and 180 keep 640x480.
                    if (rotation == 90 || rotation == 270) {
                        imageHandle.buffer.setDimensions(
                            transferBuffer.height,
                            transferBuffer.width,
                            transferBuffer.rotation,
                            I420
                        )
                    } else {
                        imageHandle.buffer.setDimensions(
                            transferBuffer.width,
                            transferBuffer.height,
                            transferBuffer.rotation,
                            I420
                        )
                    }
                    BufferHelper.rotateBuffer(
                        tmpData,
                        imageHandle.bufferData,
                        BufferImageInfo(width, height, rotation, NV12)
                    )
                    // Slots are reused, so mirror flags and AR metadata are set on every write
                    // rather than inherited from an earlier frame.
                    imageHandle.buffer.mirrorX = mirrorX
                    imageHandle.buffer.mirrorY = mirrorY
                    imageHandle.buffer.arMetaData = arMetaData
                }
                else -> Timber.w("Unsupported image format: $imageFormat")
            }
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown to the caller.
            Timber.e(e, "ANDRSDK-1153 error writing to ring")
        } finally {
            // Releasing in finally means the slot is not left held, whether the copy succeeded,
            // threw, or the format was unsupported and nothing was written.
            imageHandle.release()
        }
    }

    /**
     * Same steps as the YUV image path, but from a raw NV21 byte array. data must fit in
     * localBuffer's data after setDimensions, or put throws BufferOverflowException.
     */
    fun writeNV21ToRing(data: ByteArray, width: Int, height: Int, rotation: Int) {
        val nv21ImageHandle = localI420Ring.getWriteBuffer()
        if (nv21ImageHandle != null) {

            // copy the NV21 data into the local buffer before rotating it into the ring
            localBuffer.setDimensions(width, height, rotation, NV21)
            val tmpData = localBuffer.data
            tmpData.position(0)
            tmpData.put(data)

            tmpData.position(0)
            if (rotation == 90 || rotation == 270) {
                nv21ImageHandle.buffer.setDimensions(
                    localBuffer.height,
                    localBuffer.width,
                    localBuffer.rotation,
                    I420
                )
            } else {
                nv21ImageHandle.buffer.setDimensions(
                    localBuffer.width,
                    localBuffer.height,
                    localBuffer.rotation,
                    I420
                )
            }
            BufferHelper.rotateBuffer(
                tmpData,
                nv21ImageHandle.bufferData,
                BufferImageInfo(width, height, rotation, NV21)
            )
            // Cleared because the slot may still carry metadata from an earlier
            // writeYUV420ImageToLocalRing call into the same ring.
            nv21ImageHandle.buffer.arMetaData = null
            nv21ImageHandle.release()
        }
    }

    /**
     * The bitmap is resized by PictureManager first, so the stored width and height are those of
     * the resized bitmap, not the input.
     */
    fun writeARGBToRing(image: Bitmap, imageType: ImageEnum) {
        val bitmap = PictureManager.getInstance().resizeForDisplaying(image)
        val width = bitmap.width
        val height = bitmap.height
        val imageHandle = argbRing.getWriteBuffer()
        if (imageHandle != null) {
            imageHandle.buffer.setDimensions(width, height, 0, imageType)
            imageHandle.buffer.mirrorX = true
            imageHandle.buffer.mirrorY = false

            val bbuffer = imageHandle.bufferData
            // Each ARGB int from getPixels takes four bytes, so width*height pixels fill
            // width*height*4 bytes. The int view follows bbuffer's byte order, which decides the
            // order of each pixel's bytes in memory.
            val ibuffer = bbuffer.asIntBuffer()
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            ibuffer.put(pixels)
            // The int view keeps its own position, so only bbuffer needs rewinding for the reader.
            bbuffer.rewind()
            imageHandle.release()
        }
    }

    /**
     * Fills a renderable with the current frame of the ring matching its image type.
     * @param renderable
     */
    fun readFromRing(renderable: Renderable) {
        // handle stays null when no ring matches, or when the ring's current buffer is not newer
        // than renderable.timeStamp (getReadBuffer returns it only when that buffer's timestamp is
        // greater). The renderable is then left unchanged.
        val handle: BufferHandle?
        when (val imageType = renderable.inputImageType) {
            I420 -> if (renderable.isLocal) {
                handle = localI420Ring.getReadBuffer(renderable.timeStamp)
            } else {
                val ring =
                    remoteRings[renderable.streamId]
                handle = ring?.getReadBuffer(renderable.timeStamp)
            }

            // NV21 input is written into the local I420 ring by writeNV21ToRing, so it is read
            // from there too.
            NV21 -> handle = localI420Ring.getReadBuffer(renderable.timeStamp)
            ARGB -> handle = argbRing.getReadBuffer(renderable.timeStamp)
            else -> {
                Timber.w("readFromRing: non handled image type: $imageType")
                handle = null
            }
        }
        if (handle != null) {
            BufferHelper.updateRenderable(renderable, handle)
        }
    }

    /**
     * Writes one 128x128 black frame as the ring's next buffer. Only I420 (local ring) and the
     * three 4-byte layouts (ARGB ring) are handled; null or any other type logs a warning and
     * writes nothing.
     */
    fun blackoutBuffer(imageType: ImageEnum?) {
        if (imageType == null) {
            Timber.w("blackoutBuffer with null imageType")
            return
        }
        val blackByteArray =
            if (imageType === ARGB || imageType === ABGR || imageType === BGRA) argbBlackByteArray else yuvBlackByteArray
        val handle: BufferHandle?
        when (imageType) {
            I420 -> handle = localI420Ring.getWriteBuffer()
            ARGB, ABGR, BGRA -> handle = argbRing.getWriteBuffer()
            else -> {
                Timber.w("blackoutBuffer: non handled image type: $imageType")
                handle = null
            }
        }
        if (handle != null) {
            handle.buffer.setDimensions(
                BLACKOUT_WIDTH,
                BLACKOUT_HEIGHT,
                0,
                imageType
            )
            val data = handle.bufferData
            data.position(0)
            data.put(blackByteArray)
            data.rewind()
            handle.release()
        }
    }

    /**
     * Puts an I420 black frame into every remote ring that has a free write slot; rings whose
     * slots are all busy are skipped.
     */
    fun blackoutRemoteBuffers() {
        val blackByteArray: ByteArray = yuvBlackByteArray
        val rings: Collection<BufferRing> = remoteRings.values
        for (ring in rings) {
            val handle: BufferHandle? = ring.getWriteBuffer()
            if (handle != null) {
                handle.buffer.setDimensions(BLACKOUT_WIDTH, BLACKOUT_HEIGHT, 0, I420)
                val data: ByteBuffer = handle.bufferData
                data.position(0)
                data.put(blackByteArray)
                data.rewind()
                handle.release()
            }
        }
    }

    /**
     * Describes the source frame given to BufferHelper.rotateBuffer: the unrotated width and
     * height, the rotation to apply and the source pixel layout.
     */
    class BufferImageInfo(
        val width: Int,
        val height: Int,
        val rotation: Int,
        val inputImageType: ImageEnum
    )
}
