/*
 * Indices into a 16-element column-major 4x4 matrix, as used by android.opengl.Matrix.
 */
@file:JvmName("IPanZoomMatrixHolderKt")

package com.renvevex.lime.hlsdk.models.gss

const val MATRIX_SIZE = 16
const val MATRIX_POSITION_SCALE_X = 0
const val MATRIX_POSITION_TRANSLATION_X = 12
const val MATRIX_POSITION_TRANSLATION_Y = 13
