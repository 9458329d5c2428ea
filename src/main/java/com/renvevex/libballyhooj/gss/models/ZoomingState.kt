/*
 * Pairs zoom capabilities with the current zoom value, which defaults to 1.0.
 */
package com.renvevex.libballyhooj.gss.models

data class ZoomingState(
    val zoomingCapable: ZoomingCapable = ZoomingCapable(),
    val zoomValue: Float = DEFAULT_ZOOM_VALUE
)
