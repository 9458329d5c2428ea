/*
 * Arrow drawing with an owner, a stacking zIndex starting at 0, nullable endpoints and a color
 * string.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

class Arrow : Ownable(), ZIndexHolder {
    override var zIndex = 0

    var start: PointF? = null
    var end: PointF? = null
    var color: String? = null
}
