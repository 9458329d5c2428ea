/*
 * A mutable pin whose stacking order starts at 0, with position and color unset.
 */
package com.renvevex.libballyhooj.gss.models

import android.graphics.PointF

class PushPin: Ownable(), ZIndexHolder {
    override var zIndex: Int = 0
    var position: PointF? = null
    var color: String? = null
}
