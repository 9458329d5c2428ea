/*
 * Hit-tests one plane by projecting its corners to a screen rectangle on every call and checking
 * whether the point lies inside. The model matrix is kept by reference, so later moves and scales
 * made through the same array are reflected without rebuilding this object.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtils

/***
 * Simple implementation of hit test screen rectangle
 */
class HittableModel(
        private val uid: String,
        private val owner: String,
        private val plane: DrawablePlane,
        private val modelMatrix: FloatArray) : Hittable {

    override fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel? {
        val screenPosition = TelestrationUtils.getScreenPosition(plane.topRight, plane.bottomLeft, screenRect, modelMatrix)
        // The comparisons are strict, so a point exactly on an edge is a miss. On a hit, the
        // projected bounds already computed are returned in the selection.
        if (screenPoint.x < screenPosition.right && screenPoint.x > screenPosition.left &&
                screenPoint.y < screenPosition.bottom && screenPoint.y > screenPosition.top) {
            return QkoSelectedModel(uid, owner, screenPosition)
        }

        return null
    }
}
