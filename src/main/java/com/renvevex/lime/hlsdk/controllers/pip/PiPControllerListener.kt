/*
 * Receives camera and mic toggle requests from taps on picture-in-picture actions.
 */
package com.renvevex.lime.hlsdk.controllers.pip

interface PiPControllerListener {
    fun toggleCameraControl()
    fun toggleMicControl()
}
