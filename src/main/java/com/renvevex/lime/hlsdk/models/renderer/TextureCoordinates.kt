/*
 * Builds direct, native-order float buffers of texture coordinates, the layout GL needs when
 * reading vertex data from client memory.
 */
package com.renvevex.lime.hlsdk.models.renderer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object TextureCoordinates {
    /**
     * 32 bytes hold eight floats, four 2D points; a longer array makes put throw
     * BufferOverflowException.
     */
    private const val BUFFER_CAPACITY = 32

    fun newInstance(): FloatBuffer {
        // Corners in order (0,1), (0,0), (1,0), (1,1); the array is non-null, so the non-null
        // assertion holds.
        return newInstance(floatArrayOf(
            0f, 1f,
            0f, 0f,
            1f, 0f,
            1f, 1f
        ))!!
    }

    fun newInstance(coordinates: FloatArray?): FloatBuffer? {
        return coordinates?.let {
            val p = ByteBuffer.allocateDirect(BUFFER_CAPACITY)
            p.order(ByteOrder.nativeOrder())
            val pf = p.asFloatBuffer()
            // Rewinds to 0 so GL reads from the first float.
            pf.put(it).position(0)
            pf
        }
    }
}
