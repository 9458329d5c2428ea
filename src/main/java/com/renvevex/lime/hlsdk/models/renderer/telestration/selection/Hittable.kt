/*
 * Contract for objects that return a selection when a screen point falls on them, and null
 * otherwise.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.PointF
import android.graphics.Rect

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel

interface Hittable {
    fun hitTest(screenPoint: PointF, screenRect: Rect): QkoSelectedModel?
}
