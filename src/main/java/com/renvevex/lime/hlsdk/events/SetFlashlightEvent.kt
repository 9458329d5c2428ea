/*
 * Event carrying the wanted flashlight state: true on, false off.
 */
package com.renvevex.lime.hlsdk.events

data class SetFlashlightEvent(val flashlightOn: Boolean)
