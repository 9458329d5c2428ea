/*
 * Chains a fade-out after a first animation. Whether that animation ends or is cancelled, the
 * target is faded out through AnimUtils, and only then does the wrapped callback run.
 */
package com.renvevex.lime.hlsdk.controllers

import android.view.View
import com.renvevex.lime.hlsdk.misc.AnimUtils

class ScreenCaptureAnimationCallback(private val animationEndCallback: AnimUtils.AnimationCallback) : AnimUtils.AnimationCallback {
    override fun onAnimationEnd(target: View) {
        AnimUtils.fadeOut(target, 0L, 100, animationEndCallback)
    }

    override fun onAnimationCancel(target: View) {
        AnimUtils.fadeOut(target, 0L, 100, animationEndCallback)
    }
}
