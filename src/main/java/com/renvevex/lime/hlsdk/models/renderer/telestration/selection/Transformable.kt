/*
 * Contract for moving an item by a screen drag and scaling it by a factor, each returning the
 * item's resulting screen selection.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel

interface Transformable {
    fun translate(screenFrom: PointF, screenTo: PointF, screenRect: Rect): QkoSelectedModel?
    fun scaleWithDelta(scaleDelta: Float, screenRect: Rect): QkoSelectedModel?
}
