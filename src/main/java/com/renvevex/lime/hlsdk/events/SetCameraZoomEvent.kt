/*
 * Event carrying the requested zoom as a Float; no range is checked here.
 */
package com.renvevex.lime.hlsdk.events

data class SetCameraZoomEvent(val zoom: Float)
