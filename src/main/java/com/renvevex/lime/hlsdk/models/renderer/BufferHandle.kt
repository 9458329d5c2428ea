package com.renvevex.lime.hlsdk.models.renderer

import java.nio.ByteBuffer

/**
 * Holds an opaque handle to a buffer and implements the ability to release itself back to the
 * [BufferRing] that allocated the buffer. This allows consumers to easily release buffers back
 * to the buffer ring without needing to reference how buffers are allocated or freed.
 */
abstract class BufferHandle(
    @Suppress("unused")
    protected val ring: BufferRing,
    val buffer: Buffer
) {
    /**
     * Identifies whether a buffer has been released yet to prevent a handle double free.
     */
    protected var released = false

    /**
     * Get the buffer data -- delegates to the underlying buffer.
     */
    val bufferData: ByteBuffer
        get() = buffer.data

    /**
     * Returns the buffer to its ring; released lets an implementation ignore a second call.
     */
    abstract fun release()

    /**
     * Get the buffer ID -- used for debugging/tracking purposes.
     */
    val id: Int
        get() = buffer.id
}
