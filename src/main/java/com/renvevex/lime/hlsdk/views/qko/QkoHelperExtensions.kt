/*
 * Gets a view's center from its x/y, halving width and height with integer division, and gets
 * point distances.
 */
package com.renvevex.lime.hlsdk.views.qko

import android.graphics.PointF
import android.view.View
import kotlin.math.hypot

fun View.getViewCenterPoint(): PointF {
    return PointF(x + width / 2, y + height / 2)
}

fun PointF.distanceTo(another: PointF): Double {
    return hypot((x - another.x).toDouble(), (y - another.y).toDouble())
}
