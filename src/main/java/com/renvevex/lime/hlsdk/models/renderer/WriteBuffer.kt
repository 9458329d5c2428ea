/*
 * Constructing locks buffer for writing; the first release unlocks it and makes it the ring's
 * current buffer.
 */
package com.renvevex.lime.hlsdk.models.renderer

internal class WriteBuffer(ring: BufferRing, buffer: Buffer) : BufferHandle(ring, buffer) {
    init {
        buffer.lockWrite()
    }

    override fun release() {
        if (!released) {
            buffer.unlockWrite()
            ring.setCurrent(buffer.id)
            released = true
        }
    }
}
