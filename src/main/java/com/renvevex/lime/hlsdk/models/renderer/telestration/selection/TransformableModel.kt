/*
 * Applies drag and pinch gestures by editing a model matrix in place, then reports the item's new
 * screen bounds. The array is the caller's own, so every holder of it, such as a
 * ModelMatrixHolderImpl whose pose was passed in, sees the change. Scaling is multiplied on the
 * right, so it acts in model space before the existing placement. Translation is multiplied on the
 * left, so it acts in annotation space after it. Both methods return the bounds projected from the
 * updated matrix.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.Matrix

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtils

class TransformableModel(
        private val uid: String,
        private val owner: String,
        private val plane: DrawablePlane,
        private val modelMatrix: FloatArray
) : Transformable {

    override fun scaleWithDelta(scale: Float, screenRect: Rect): QkoSelectedModel? {
        var scaleDelta = scale
        // keep the resulting scale between 0.25 and 4
        val currentScale = modelMatrix[0]
        val desiredScale = currentScale * scaleDelta
        // The factor is reduced so the result lands exactly on a bound. At current 3 with a delta
        // of 2, the desired 6 becomes a delta of 4/3 and a result of 4. At current 0.5 with a
        // delta of 0.25, the desired 0.125 becomes a delta of 0.5 and a result of 0.25.
        when {
            desiredScale > 4 -> {
                scaleDelta = 4 / currentScale
            }
            desiredScale < .25 -> {
                scaleDelta = .25f / currentScale
            }
        }

        val scaleMatrix = FloatArray(16)
        Matrix.setIdentityM(scaleMatrix, 0)
        Matrix.scaleM(scaleMatrix, 0, scaleDelta, scaleDelta, 1.0f)

        // Multiplying on the right scales about the model origin and leaves the translation column
        // unchanged, so the item stays in place while it grows or shrinks.
        Matrix.multiplyMM(modelMatrix, 0, modelMatrix, 0, scaleMatrix, 0)

        return getScreenPosition(screenRect)
    }

    override fun translate(screenFrom: PointF, screenTo: PointF, screenRect: Rect): QkoSelectedModel? {
        // convert coordinates to AnnotationSpace
        val screenBounds = RectF(screenRect)
        // Both points are converted with the same bounds, so their difference is the drag distance
        // in annotation space.
        val oldAnnotationSpaceCoordinates = TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(screenFrom, screenBounds)
        val newAnnotationSpaceCoordinates = TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(screenTo, screenBounds)

        val translateX = newAnnotationSpaceCoordinates.x - oldAnnotationSpaceCoordinates.x
        val translateY = newAnnotationSpaceCoordinates.y - oldAnnotationSpaceCoordinates.y

        val translateMatrix = FloatArray(16)
        Matrix.setIdentityM(translateMatrix, 0)
        // The translation is applied after the existing transform, so a drag of 0.1 moves the item
        // by 0.1 whatever its current scale.
        Matrix.translateM(translateMatrix, 0, translateX, translateY, 0.0f)
        // new matrix is always on the left side
        Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, modelMatrix, 0)

        return getScreenPosition(screenRect)
    }

    private fun getScreenPosition(screenRect: Rect): QkoSelectedModel? {
        return TelestrationUtils.getSelectedModel(uid, owner, plane, modelMatrix, screenRect)
    }
}
