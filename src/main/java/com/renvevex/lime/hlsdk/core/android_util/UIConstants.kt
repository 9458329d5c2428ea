/*
 * Treats a display as small when its width is under 300, and a null rect as not small.
 */
package com.renvevex.lime.hlsdk.core.android_util

import android.graphics.Rect

object UIConstants {
    private const val SMALL_SCREEN_WIDTH = 300

    fun isScreenSmall(displaySize: Rect?): Boolean {
        if (displaySize == null) {
            return false
        }
        return displaySize.width() < SMALL_SCREEN_WIDTH
    }
}
