/*
 * Contract for reporting an item's current screen bounds as a selection, or null when they are not
 * available.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.graphics.Rect

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel

interface ScreenPositionHolder {
    fun getScreenPosition(screenRect: Rect): QkoSelectedModel?
}
