/*
 * Describes zoom support: by default it is unavailable, and min, max and step all equal 1.0.
 */
package com.renvevex.libballyhooj.gss.models

const val DEFAULT_ZOOM_VALUE: Float = 1.0f
data class ZoomingCapable(
    val available: Boolean = false,
    val min: Float = DEFAULT_ZOOM_VALUE,
    val max: Float = DEFAULT_ZOOM_VALUE,
    val step: Float = DEFAULT_ZOOM_VALUE
) : java.io.Serializable
