package com.renvevex.lime.hlsdk.models.renderer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraFrameRotationTest {

    /** A camera's 4x2 NV21 frame at rotation 90 reaches the local ring as 2x4 I420, turned clockwise. */
    @Test
    fun nv21FrameIsTurnedIntoTheLocalI420Ring() {
        val nv21 = byteArrayOf(
            1, 2, 3, 4,
            5, 6, 7, 8,
            50, 60, 51, 61, // V U, V U
        )
        val before = System.nanoTime()
        BufferManager.writeNV21ToRing(nv21, 4, 2, 90)

        val frame = BufferManager.localI420Ring.getReadBuffer(before)!!
        assertEquals(listOf(2, 4), listOf(frame.buffer.width, frame.buffer.height))
        val i420 = ByteArray(12)
        frame.bufferData.get(i420)
        frame.release()
        // each row of the turned frame is a column of the camera's, read bottom to top; then U, then V
        assertArrayEquals(byteArrayOf(5, 1, 6, 2, 7, 3, 8, 4, 60, 61, 50, 51), i420)
    }
}
