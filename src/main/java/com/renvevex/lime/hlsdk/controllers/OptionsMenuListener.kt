/*
 * Callbacks from the options menu to its host for call quality, flashlight, minimizing and debug,
 * and it extends Dismissible.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.state.HLCallQuality

interface OptionsMenuListener : Dismissible {

    fun onCallQualitySelected(callQuality: HLCallQuality.Status)

    fun onFlashLightSelected(selected: Boolean)

    fun onMinimizeCall()

    fun onDebugSelected(selected: Boolean)
}
