/*
 * Builds a filled rounded rectangle as one GL triangle fan and draws it with GLES 3.0.
 * updatePosition, first run from init, turns a RectF and corner radius into 77 vertices: the
 * center, then four 90-degree arcs of 19 points each. createBuffers packs those vertices and an
 * index list into direct native-order buffers. render passes them to the "position" attribute of
 * the given program and draws them, so it relies on init having filled them.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a rounded filled rectangle
 */
class DrawableRoundedRectangle(name: String, rect: RectF, roundingSize: Int) : Drawable(name) {

    /**
     * Copy of the last rect built. It is null until the first update, so that call never takes the
     * early return.
     */
    private var position: RectF? = null
    private var roundingSize = 0
    /**
     * The 19 comes from 90 / DEFAULT_DEGREES + 1 = 19, so changing the step without changing this
     * count overruns or underfills the array; the totals are 77 vertices and 231 floats.
     */
    private val numCoordinates = (1 + 4 * 19) * 3 // center plus 19 points per corner, 3 coordinates per
    /**
     * This is an index count (78), not a triangle count; a fan of 78 indices yields 76 triangles.
     */
    private val numTriangles = (numCoordinates / 3) + 1 // every point in order, then the first edge point again to close the fan
    private lateinit var vertexBuffer: FloatBuffer
    private lateinit var triangleBuffer: ShortBuffer

    init {
        updatePosition(rect, roundingSize)
    }

    override fun render(program: Int) {
        val position = GLES30.glGetAttribLocation(program, "position")
        // The direct vertex buffer is passed as a client-side array with 3 floats per vertex;
        // stride 0 means the data is tightly packed.
        GLES30.glVertexAttribPointer(
            position,
            3,
            GLES30.GL_FLOAT,
            false,
            0,
            vertexBuffer
        )
        GLES30.glEnableVertexAttribArray(position)

        GLES30.glDrawElements(
            GLES30.GL_TRIANGLE_FAN,
            numTriangles,
            GLES30.GL_UNSIGNED_SHORT,
            triangleBuffer
        )
    }

    /**
     * Rebuilds both buffers only when the rect or the radius has changed; the radius is added
     * directly to rect coordinates.
     */
    fun updatePosition(position: RectF, roundingSize: Int) {
        if ((position == this.position) && (roundingSize == this.roundingSize)) {
            return
        }
        this.position = RectF(position)
        this.roundingSize = roundingSize
        val center = PointF((position.right + position.left) / 2, (position.top + position.bottom) / 2)
        val coordinates = FloatArray(numCoordinates)
        var coordinateIndex = 0
        coordinates[coordinateIndex++] = center.x
        coordinates[coordinateIndex++] = center.y
        coordinates[coordinateIndex++] = 0f
        // Each arc center is inset by the radius from its corner, with top taken as the larger y.
        // Example: a rect spanning 0..100 by 0..50 with radius 10 gives center (50, 25) and a
        // top-left arc center of (10, 40).
        val topLeftCenter = PointF(center.x - position.width() / 2 + roundingSize, center.y + position.height() / 2 - roundingSize)
        val topRightCenter = PointF(center.x + position.width() / 2 - roundingSize, center.y + position.height() / 2 - roundingSize)
        val bottomRightCenter = PointF(center.x + position.width() / 2 - roundingSize, center.y - position.height() / 2 + roundingSize)
        val bottomLeftCenter = PointF(center.x - position.width() / 2 + roundingSize, center.y - position.height() / 2 + roundingSize)

        // Angles fall within and across the arcs, so the points walk the outline in one direction.
        // In the example the first top-left point is (0, 40) and the last is (10, 50), and the
        // gaps between arcs become the straight edges.
        for (i in 180 downTo 90 step DEFAULT_DEGREES) {
            coordinates[coordinateIndex++] = (topLeftCenter.x + roundingSize * cos(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = (topLeftCenter.y + roundingSize * sin(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = 0f
        }
        for (i in 90 downTo 0 step DEFAULT_DEGREES) {
            coordinates[coordinateIndex++] = (topRightCenter.x + roundingSize * cos(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = (topRightCenter.y + roundingSize * sin(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = 0f
        }
        // Using 360 instead of 0 keeps the downTo range descending to 270; the trig values are the
        // same as for 0.
        for (i in 360 downTo 270 step DEFAULT_DEGREES) {
            coordinates[coordinateIndex++] = (bottomRightCenter.x + roundingSize * cos(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = (bottomRightCenter.y + roundingSize * sin(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = 0f
        }
        for (i in 270 downTo 180 step DEFAULT_DEGREES) {
            coordinates[coordinateIndex++] = (bottomLeftCenter.x + roundingSize * cos(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = (bottomLeftCenter.y + roundingSize * sin(i.toDouble() * PI / 180)).toFloat()
            coordinates[coordinateIndex++] = 0f
        }

        createBuffers(coordinates)
    }

    private fun createBuffers(coordinates: FloatArray) {
        var byteBuffer = ByteBuffer.allocateDirect(coordinates.size * FLOAT_BUFFER_SIZE)
        byteBuffer.order(ByteOrder.nativeOrder())
        vertexBuffer = byteBuffer.asFloatBuffer()
        // Rewinds to 0 after put so GL reads from the first element.
        vertexBuffer.put(coordinates).position(0)

        val drawOrder = ShortArray(numTriangles)
        for (i in 0 until numTriangles - 1) {
            drawOrder[i] = i.toShort()
        }
        // Repeating index 1, the first arc point, closes the fan across the left edge between the
        // bottom-left and top-left arcs.
        drawOrder[numTriangles - 1] = 1
        byteBuffer = ByteBuffer.allocateDirect(drawOrder.size * SHORT_BUFFER_SIZE)
        byteBuffer.order(ByteOrder.nativeOrder())
        triangleBuffer = byteBuffer.asShortBuffer()
        triangleBuffer.put(drawOrder).position(0)
    }

    companion object {

        private const val FLOAT_BUFFER_SIZE = 4
        private const val SHORT_BUFFER_SIZE = 2
        private const val DEFAULT_DEGREES = 5
    }
}
