/*
 * Contract for tracking screen size, screen-sharing state and the shared content's aspect ratio,
 * and for exposing the resulting pan/zoom matrix, its inverse and its scale.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.lime.hlsdk.models.renderer.Renderable

interface IPanZoomMatrixHolder {
    fun onScreenSizeChanged(width: Int, height: Int)
    fun onLetterboxStateChanged(canPotentiallyLetterbox: Boolean)
    fun onSharingRenderableUpdate(renderable: Renderable?)
    fun onRenderablesReset()
    var photoTransformationMatrix: FloatArray
    val invertedPhotoTransformationMatrix: FloatArray
    val photoScale: Float
    @set:Throws(CloneNotSupportedException::class)
    var initialTransformMatrix: FloatArray
}
