/*
 * Stateless helpers for frame buffers: they rotate NV12 or NV21 frames into I420 through
 * ImageTransform, pass a buffer handle's data to a Renderable and then release the handle, publish
 * AR metadata to HLGssVideoManager, and build a black I420 frame.
 */
package com.renvevex.lime.hlsdk.models.renderer

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libyuv.ImageTransform
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import java.nio.ByteBuffer

/**
 * Helper for buffer operations
 */
internal object BufferHelper {
    /**
     * Rotate the buffer by writing to dataOut.
     */
    fun rotateBuffer(
        dataIn: ByteBuffer,
        dataOut: ByteBuffer,
        imageInfo: BufferManager.BufferImageInfo
    ) {
        val outputBuffer = Buffer(id = 0)
        outputBuffer.setDimensions(
            imageInfo.width,
            imageInfo.height,
            imageInfo.rotation,
            Buffer.ImageEnum.I420
        )

        // Writes I420 into dataOut using imageInfo's width, height and rotation; any other input
        // type throws IllegalArgumentException.
        when (imageInfo.inputImageType) {
            Buffer.ImageEnum.NV12 ->
                ImageTransform.rotateNV12toI420(
                    dataIn,
                    imageInfo.width,
                    imageInfo.height,
                    imageInfo.rotation,
                    dataOut
                )
            Buffer.ImageEnum.NV21 ->
                ImageTransform.rotateNV21toI420(
                    dataIn,
                    imageInfo.width,
                    imageInfo.height,
                    imageInfo.rotation,
                    dataOut
                )
            else -> throw IllegalArgumentException("We only handle NV12 and NV21")
        }
    }

    /**
     * Pixel data reaches the renderable only when the formats match. The timestamp update, AR
     * update and release happen either way, so the handle is released on every path that doesn't
     * throw.
     */
    fun updateRenderable(renderable: Renderable, handle: BufferHandle) {
        if (handle.buffer.imageType == renderable.inputImageType) {
            renderable.updateWithHandle(handle)
        }

        // update time-stamp
        renderable.timeStamp = handle.buffer.timeStamp

        // update AR matrix
        updateARMatrix(renderable.streamId, handle.buffer)

        // release the handle and buffer
        handle.release()
    }

    /**
     * Publishes only when AR telestration is enabled, the local role is RECEIVER, the stream is
     * the local participant's openTokStreamId and the buffer carries metadata; a buffer with null
     * metadata leaves the previous value in place.
     */
    private fun updateARMatrix(streamId: String?, buffer: Buffer) {
        val gssVideoManager: HLGssVideoManager = HLGssVideoManager

        if (gssVideoManager.isArTelestrationEnabled) {
            if ((
                gssVideoManager.localRoleType.value == RoleType.RECEIVER &&
                    streamId == gssVideoManager.localParticipant.openTokStreamId
                )
            ) {
                if (buffer.arMetaData != null) {
                    gssVideoManager.arMetaData = buffer.arMetaData
                }
            }
        }
    }

    /**
     * A Y plane of width*height zero bytes, then width*height/2 chroma bytes set to -128; for
     * example, 4x2 gives 8 Y bytes and 12 bytes in all.
     */
    fun getYuvBlackByteArray(width: Int, height: Int): ByteArray {
        // create buffer for black screen
        val width8BitResolution = width * height
        val blackYuvBuffer = ByteArray(width8BitResolution * 3 / 2)
        // appropriate values for black screen
        blackYuvBuffer.fill(0, 0, width8BitResolution)
        blackYuvBuffer.fill(-128, width8BitResolution, blackYuvBuffer.size)
        return blackYuvBuffer
    }
}
