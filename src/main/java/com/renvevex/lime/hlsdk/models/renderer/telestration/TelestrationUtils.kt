/*
 * Projects a drawable plane's two corners from model space to a screen rectangle with its origin
 * at the top left. This is how selections report on-screen bounds. Each call rebuilds every matrix
 * from screenRect using TelestrationUtil helpers, so nothing is cached between calls and a changed
 * screen size takes effect at once.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.Matrix

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.DrawablePlane

object TelestrationUtils {

    /**
     * Bundles the projected bounds with uid and owner. The plane's current corners and the model
     * matrix are read at call time.
     */
    fun getSelectedModel(uid: String, owner: String, plane: DrawablePlane, modelMatrix: FloatArray, screenRect: Rect): QkoSelectedModel {
        return QkoSelectedModel(uid, owner, getScreenPosition(plane.topRight, plane.bottomLeft, screenRect, modelMatrix))
    }

    fun getScreenPosition(topRightModel: PointF, bottomLeftModel: PointF, screenRect: Rect, modelMatrix: FloatArray): RectF {
        val projMatrix = FloatArray(16)
        val mvpMatrix = FloatArray(16)
        val scaleMatrix = FloatArray(16)
        val annotationToScreenSpaceMatrix = FloatArray(16)
        Matrix.setIdentityM(projMatrix, 0)
        Matrix.setIdentityM(mvpMatrix, 0)
        Matrix.setIdentityM(scaleMatrix, 0)

        TelestrationUtil.createProjectionMatrix(projMatrix)
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, TelestrationUtil.updatePhotoTransformMatrix(screenRect), 0)
        // Divides by the screen size, so for a 1920x1080 rect a point at x = 960 becomes 0.5.
        Matrix.scaleM(scaleMatrix, 0, 1.0f / screenRect.width(), 1.0f / screenRect.height(), 1.0f)
        TelestrationUtil.annotationSpaceToScreenSpace(screenRect, annotationToScreenSpaceMatrix)

        // Each corner goes through the model matrix, then annotation-to-screen, then division by
        // screen size, then projection combined with the photo transform. The w = 1 component lets
        // the matrices' translations apply.
        val p = floatArrayOf(topRightModel.x, topRightModel.y, 0.0f, 1.0f)
        Matrix.multiplyMV(p, 0, modelMatrix, 0, p, 0)
        Matrix.multiplyMV(p, 0, annotationToScreenSpaceMatrix, 0, p, 0)
        Matrix.multiplyMV(p, 0, scaleMatrix, 0, p, 0)
        Matrix.multiplyMV(p, 0, mvpMatrix, 0, p, 0)

        // now transform plane into screen space
        val newTopRight = TelestrationUtil.HLNDCToViewport(p, screenRect)

        // The same array is reused for the second corner, so all four components are reset,
        // including w, which the last multiply may have changed.
        p[0] = bottomLeftModel.x
        p[1] = bottomLeftModel.y
        p[2] = 0.0f
        p[3] = 1.0f
        Matrix.multiplyMV(p, 0, modelMatrix, 0, p, 0)
        Matrix.multiplyMV(p, 0, annotationToScreenSpaceMatrix, 0, p, 0)
        Matrix.multiplyMV(p, 0, scaleMatrix, 0, p, 0)
        Matrix.multiplyMV(p, 0, mvpMatrix, 0, p, 0)
        val newBottomLeft = TelestrationUtil.HLNDCToViewport(p, screenRect)

        // return x,y coordinates with origin on top left
        return RectF(newBottomLeft.x, screenRect.height() - newBottomLeft.y, newTopRight.x, screenRect.height() - newTopRight.y)
    }
}
