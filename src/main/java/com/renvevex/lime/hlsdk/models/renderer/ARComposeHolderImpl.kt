/*
 * Composes receiver-side AR telestrations into the AR ring's write buffer, throttled to one frame
 * per AR_FRAME_INTERVAL milliseconds. composeAR renders only when the local role is RECEIVER,
 * video is not frozen, the AR channel is VIDEO and a composer exists. It then hands the receiver
 * renderable's textures to the composer with an unmirrored ABGR buffer. The timestamp field is the
 * throttle state; reset and teardown zero it so the next eligible call is not skipped.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.os.SystemClock

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class ARComposeHolderImpl : ARComposeHolder {
    private var composer: ARVideoTelestrationComposer? = null
    private var arFrameTimestamp = 0L

    init {
        goodForAR { composer = ARVideoTelestrationComposer() }
    }

    override fun setupARComposer() {
        goodForAR { composer?.setup() }
    }

    override fun resetARComposer() {
        arFrameTimestamp = 0L
    }

    override fun tearDownARComposer() {
        goodForAR { composer?.tearDown() }
        resetARComposer()
    }

    override fun composeAR() {
        if (
            HLGssVideoManager.localRoleType.value == RoleType.RECEIVER
            && !HLGssVideoManager.isFrozen()
            && HLGssVideoManager.arChannel == ARChannel.VIDEO
            && composer != null
        )
        {
            val now = SystemClock.elapsedRealtime()
            // Example: with the last frame at 1000 ms, a call at 1050 gives 50 < 66 and is
            // skipped, while a call at 1070 renders and becomes the new mark.
            if (now - arFrameTimestamp < AR_FRAME_INTERVAL) {
                // Skip if frame rate is too high
                return
            }
            arFrameTimestamp = now
            goodForAR { renderReceiverTelestrations() }
        }
    }

    private fun renderReceiverTelestrations() {
        RenderModel.renderableManager?.receiverRenderable?.let { renderable ->
            BufferManager.arRing.getWriteBuffer()?.let { inBuffer ->
                try {
                    inBuffer.bufferData.position(0)
                    inBuffer.buffer.mirrorX = false
                    inBuffer.buffer.mirrorY = false
                    checkImageType(inBuffer.buffer)
                    composer?.renderWithBuffer(renderable.textures, inBuffer.buffer)
                } finally {
                    // Released in finally so the ring buffer is returned even if preparing or
                    // rendering throws.
                    inBuffer.release()
                }
            }
        }
    }

    private fun checkImageType(buffer: Buffer) {
        // Re-sets dimensions only when the type differs, keeping width, height and rotation as
        // they are.
        if(buffer.imageType != Buffer.ImageEnum.ABGR)
            buffer.setDimensions(buffer.width, buffer.height, buffer.rotation, Buffer.ImageEnum.ABGR)

    }

    // Runs the block directly
    private fun goodForAR(block: () -> Unit) {
        block()
    }

    companion object {
        // Minimum milliseconds between composed AR frames
        private const val AR_FRAME_INTERVAL = 66L
    }

}
