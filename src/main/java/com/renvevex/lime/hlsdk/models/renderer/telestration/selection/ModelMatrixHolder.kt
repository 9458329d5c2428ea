/*
 * Exposes a 4x4 model matrix and replaces its contents, reporting whether anything changed.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

interface ModelMatrixHolder {
    val pose: FloatArray
    fun updatePose(pose: FloatArray): Boolean
}
