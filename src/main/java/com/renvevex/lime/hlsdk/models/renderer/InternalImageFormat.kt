/*
 * Enumerates the image formats Y, U, V, UV, VU and RGB, with no extra data.
 */
package com.renvevex.lime.hlsdk.models.renderer

enum class InternalImageFormat {
    Y, U, V,
    UV, VU,
    RGB,
}
