/*
 * Curve drawing whose points sit in a copy-on-write list; reads hand out copies, while the setter
 * and addPoints change the stored list.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

import java.util.concurrent.CopyOnWriteArrayList

class Curve : Ownable(), ZIndexHolder {
    override var zIndex = 0
    private val _points: CopyOnWriteArrayList<PointF> = CopyOnWriteArrayList()
    var points: List<PointF>?
        get() =ArrayList(_points)
        set(new_points) {
            // Setting null clears all points and leaves the curve empty.
            _points.clear()
            if (new_points != null) {
                _points.addAll(new_points)
            }

        }
    var color: String? = null

    fun addPoints(new_points: List<PointF>?) {
        // A null list is ignored; new points go after the existing ones.
        new_points?.let {
            _points.addAll(new_points)
        }

    }

}
