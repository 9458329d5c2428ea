package com.renvevex.lime.hlsdk.core.android_util

/**
 * A view's padding as it was before any window insets were applied.
 */
data class InitialPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
