package com.renvevex.lime.hlsdk.models.renderer

import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BufferRingTest {

    /** The capturer reads each published frame once, and a writer never takes the frame being read. */
    @Test
    fun readerGetsOnlyNewerFramesAndWritersSkipBusyBuffers() {
        val ring = BufferRing(2, "local")
        val start = System.nanoTime()
        assertNull(ring.getReadBuffer(start))

        ring.getWriteBuffer()!!.apply { buffer.setDimensions(4, 2, 0, Buffer.ImageEnum.ARGB) }.release()
        val read = ring.getReadBuffer(start)!!
        assertNull(ring.getReadBuffer(System.nanoTime()))

        val write = ring.getWriteBuffer()!!
        assertNotEquals(read.id, write.id)
        assertNull(ring.getWriteBuffer())
        read.release()
        write.release()
    }
}
