/*
 * Reports an item's screen selection only after the plane holder says the plane has been sized,
 * and returns null before that, so an unsized plane is never projected. The model matrix is held
 * by reference and read on each call, so pose changes made elsewhere appear in the next result.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.Rect

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtils

class ScreenSelectedModelProvider(private val uid: String,
                                  private val owner: String,
                                  private val planeHolder: PlaneHolder,
                                  private val modelMatrix: FloatArray) : ScreenPositionHolder {

    override fun getScreenPosition(screenRect: Rect): QkoSelectedModel? {
        return if (planeHolder.isInitialized) {
            TelestrationUtils.getSelectedModel(uid, owner, planeHolder.plane, modelMatrix, screenRect)
        } else {
            null
        }
    }
}
