/*
 * Owns a 16-float column-major model matrix. It starts from a given pose or from a default
 * placement, and later takes new poses by copying values in. The pose getter hands out the live
 * array, so code that edits it in place, such as transform helpers given this array, changes this
 * holder directly.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration.selection

import android.opengl.Matrix

class ModelMatrixHolderImpl(pose: FloatArray? = null) : ModelMatrixHolder {

    private val modelMatrix = FloatArray(16)

    init {
        setupModelMatrix(pose)
    }

    /**
     * Copies only when at least one element differs, and returns true in that case. A pose shorter
     * than 16 throws ArrayIndexOutOfBoundsException, and a NaN entry always counts as a change
     * because NaN never equals itself.
     */
    override fun updatePose(pose: FloatArray): Boolean {
        var modelMatrixChanged = false
        for (i in 0..15) {
            if (modelMatrix[i] != pose[i]) {
                modelMatrixChanged = true
                break
            }
        }

        if (modelMatrixChanged) {
            updateModelMatrix(pose)
        }
        return modelMatrixChanged
    }

    private fun setupModelMatrix(pose: FloatArray?) {
        // A null pose or one of the wrong size falls back to the default placement instead of
        // failing.
        if (pose != null && pose.size == 16) {
            updateModelMatrix(pose)
        } else {
            Matrix.setIdentityM(modelMatrix, 0)
            val scalingMatrix = FloatArray(16)
            Matrix.setIdentityM(scalingMatrix, 0)
            Matrix.scaleM(scalingMatrix, 0, 0.4f, 0.4f, 1.0f)
            val translateMatrix = FloatArray(16)
            Matrix.setIdentityM(translateMatrix, 0)
            Matrix.translateM(translateMatrix, 0, 0.5f, 0.5f, 0.0f)

            // applying transformations from last to first
            Matrix.multiplyMM(modelMatrix, 0, translateMatrix, 0, scalingMatrix, 0)
        }
    }

    /**
     * Values are copied rather than the array being kept, so later changes to the caller's array
     * do not leak in.
     */
    private fun updateModelMatrix(newPose: FloatArray) {
        for (i in 0..15) {
            modelMatrix[i] = newPose[i]
        }
    }

    // return a reference to ensure that all transformations will be reflected in this class as well
    override val pose: FloatArray
        get() = modelMatrix
}
