/*
 * Holds whether a flashlight exists and whether it is on; both default to false.
 */
package com.renvevex.libballyhooj.gss.models

data class FlashlightState(
    val flashlightAvailable: Boolean = false,
    val flashlightOn: Boolean = false
)
