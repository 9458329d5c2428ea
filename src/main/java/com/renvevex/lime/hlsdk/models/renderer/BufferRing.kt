package com.renvevex.lime.hlsdk.models.renderer

/**
 * circular ring buffer
 */
class BufferRing(private val nBuffers: Int, val name: String) {
    /**
     * Each buffer's id equals its index, so setCurrent(id) indexes this array.
     */
    private val buffers: Array<Buffer> = Array(nBuffers) { i -> Buffer(i) }
    /**
     * -1 means no frame has been published yet.
     */
    private var currentBufferId = -1

    @Synchronized
    fun setCurrent(id: Int) {
        currentBufferId = id
    }

    @Synchronized
    fun getWriteBuffer(): BufferHandle? {
        //number of tries to get a buffer till give up
        val maxLoop = startId(currentBufferId) + nBuffers
        var i = startId(currentBufferId)
        while (i < maxLoop) {
            val index = i % nBuffers

            //if it is not locked and not the current buffer return it
            if (!buffers[index].locked() && index != currentBufferId) {
                return WriteBuffer(this, buffers[index])
            }
            i++
        }

        //gave up
        return null
    }

    @Synchronized
    fun getReadBuffer(time: Long): BufferHandle? {
        if (currentBufferId != -1) {
            val delta = time - buffers[currentBufferId].timeStamp
            // Only a frame stamped later than the caller's time is returned. Otherwise null means
            // there is nothing newer.
            if (delta < 0) {
                return ReadBuffer(this, buffers[currentBufferId])
            }
        }

        //gave up
        return null
    }

    private fun startId(id: Int): Int {
        return if (id >= 0) id + 1 else 0
    }
}
