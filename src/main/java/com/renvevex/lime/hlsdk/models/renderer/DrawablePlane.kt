/*
 * Draws an axis-aligned rectangle as two indexed triangles with OpenGL ES 3.0. The constructor
 * turns the RectF into four corners, packs them into a native-order direct float buffer and builds
 * a fixed six-index short buffer. render binds the corners to the program's "position" attribute
 * and issues one glDrawElements call. updatePosition rebuilds only the vertex buffer, and only
 * when a corner changes.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

class DrawablePlane(name: String, rectangle: RectF) : Drawable(name) {

    /**
     * The top corners take rect.bottom as y and the bottom corners take rect.top, so for a RectF
     * with bottom > top the larger y ends up on the upper edge.
     */
    private var topLeft: PointF = PointF(rectangle.left, rectangle.bottom)
    var topRight: PointF = PointF(rectangle.right, rectangle.bottom)
        private set
    private var bottomRight: PointF = PointF(rectangle.right, rectangle.top)
    var bottomLeft: PointF = PointF(rectangle.left, rectangle.top)
        private set
    private var vertexBuffer: FloatBuffer
    private var triangleBuffer: ShortBuffer

    init {

        //vertices
        val vertices = floatArrayOf(
            topLeft.x, topLeft.y,
            bottomLeft.x,  bottomLeft.y,
            bottomRight.x,  bottomRight.y,
            topRight.x, topRight.y,
        )
        // Corners are stored as index 0 top-left, 1 bottom-left, 2 bottom-right, 3 top-right.
        // Eight floats at 4 bytes each need 32 bytes, and native order is needed because GL reads
        // this memory directly.
        vertexBuffer = ByteBuffer.allocateDirect(FLOAT_BUFFER_SIZE * vertices.size).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(vertices).position(0)
            }
        }

        //triangles, order of indices
        triangleBuffer = ByteBuffer.allocateDirect(SHORT_BUFFER_SIZE * triangles.size).run {
            order(ByteOrder.nativeOrder())
            asShortBuffer().apply {
                put(triangles).position(0)
            }
        }
    }

    /**
     * Vertex data is passed from client memory on every call, two floats per vertex and tightly
     * packed (stride 0), and the attribute array is disabled again after drawing.
     */
    override fun render(program: Int) {
        // Get handle to vertex shader's position attribute
        val positionHandle = GLES30.glGetAttribLocation(program, "position").also {

            // Prepare the vertex coordinates
            GLES30.glVertexAttribPointer(it, 2, GLES30.GL_FLOAT, false, 0, vertexBuffer)

            // Enable the vertex attribute array
            GLES30.glEnableVertexAttribArray(it)
        }

        // Draw the square
        GLES30.glDrawElements(
            GLES30.GL_TRIANGLES, TRIANGLE_POINTS_COUNT,
            GLES30.GL_UNSIGNED_SHORT, triangleBuffer
        )

        // Disable vertex array
        GLES30.glDisableVertexAttribArray(positionHandle)
    }

    fun updatePosition(rect: RectF) {
        updatePosition(
            PointF(rect.left, rect.bottom),
            PointF(rect.right, rect.bottom),
            PointF(rect.right, rect.top),
            PointF(rect.left, rect.top),
        )
    }

    private fun updatePosition(
        topLeft: PointF, topRight: PointF, botRight: PointF, botLeft: PointF,
    ) {
        // PointF equality compares coordinates, so an unchanged rectangle skips allocating a new
        // direct buffer.
        if (topLeft == this.topLeft && topRight == this.topRight &&
            botRight == this.bottomRight && botLeft == this.bottomLeft
        ) return
        this.topLeft = topLeft
        this.topRight = topRight
        this.bottomLeft = botLeft
        this.bottomRight = botRight

        val vertices = floatArrayOf(
            topLeft.x, topLeft.y,
            bottomLeft.x,  bottomLeft.y,
            bottomRight.x,  bottomRight.y,
            topRight.x, topRight.y,
        )

        // Only the vertex buffer is rebuilt; the index buffer stays valid because the corner order
        // does not change.
        vertexBuffer = ByteBuffer.allocateDirect(FLOAT_BUFFER_SIZE * vertices.size).run {
            order(ByteOrder.nativeOrder())
            asFloatBuffer().apply {
                put(vertices).position(0)
            }
        }
    }

    companion object {
        // number of indices drawn for the two triangles
        private const val TRIANGLE_POINTS_COUNT = 6
        private const val FLOAT_BUFFER_SIZE = 4
        private const val SHORT_BUFFER_SIZE = 2

        /**
         * Triangles 0-1-2 and 0-2-3 share the diagonal from top-left to bottom-right and together
         * cover the quad; 6 shorts at 2 bytes each take 12 bytes.
         */
        private val triangles = shortArrayOf(
            0, 1, 2,
            0, 2, 3
        )
    }
}
