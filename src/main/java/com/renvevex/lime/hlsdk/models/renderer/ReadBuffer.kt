/*
 * Takes a read lock on its Buffer when constructed and drops it on the first release; later
 * releases do nothing.
 */
package com.renvevex.lime.hlsdk.models.renderer

class ReadBuffer(ring: BufferRing, buffer: Buffer) : BufferHandle(ring, buffer){
    init {
        buffer.lockRead()
    }

    override fun release() {
        if (!released) {
            buffer.unlockRead()
            released = true
        }
    }
}
