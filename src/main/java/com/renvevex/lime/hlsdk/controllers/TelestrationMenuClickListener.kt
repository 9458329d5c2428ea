/*
 * Callback contract for the telestration menu: dismissal, color choice and arrow, pin or pen
 * tools.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.views.TelestrationColor

interface TelestrationMenuClickListener : Dismissible {
    fun onTelestrationMenuDismissed()
    fun onColorSelected(color: TelestrationColor)
    fun onArrowSelected()
    fun onPinSelected()
    fun onPenSelected()
}
