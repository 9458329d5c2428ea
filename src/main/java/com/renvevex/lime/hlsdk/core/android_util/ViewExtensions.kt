/*
 * Pads views by the system bar insets, and the bottom view by the keyboard inset too, on top of
 * the padding each view had when set up. doOnApplyWindowInsets captures that padding once and
 * installs a listener that always recomputes from it, so repeated inset passes do not stack. The
 * top variant changes top, left and right; the bottom variant changes bottom, left and right.
 */
package com.renvevex.lime.hlsdk.core.android_util

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.internal.ViewUtils

fun setupSystemBarsInsets(topView: View?, bottomView: View?) {
    topView?.doOnApplyTopWindowInsets()
    bottomView?.doOnApplyBottomWindowInsets()
}

fun View.doOnApplyTopWindowInsets() {
    this.doOnApplyWindowInsets { view, windowInsets, initialPadding ->
        val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val top = initialPadding.top + statusBarInsets.top
        view.setPadding(
            initialPadding.left + statusBarInsets.left,
            top,
            initialPadding.right + statusBarInsets.right,
            view.paddingBottom
        )
    }
}

fun View.doOnApplyBottomWindowInsets() {
    this.doOnApplyWindowInsets { view, windowInsets, initialPadding ->
        val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
        // The keyboard inset replaces the bar inset while shown; e.g. initial 8, bar 48, keyboard
        // 600 gives 608, keyboard hidden gives 56.
        val bottom = initialPadding.bottom +
            if (imeInsets.bottom > 0) {
                imeInsets.bottom
            } else {
                statusBarInsets.bottom
            }
        val left = initialPadding.left + statusBarInsets.left
        val right = initialPadding.right + statusBarInsets.right
        view.setPadding(left, view.paddingTop, right, bottom)
    }
}

fun View.doOnApplyWindowInsets(f: (View, WindowInsets, InitialPadding) -> Unit) {
    val initialPadding = recordInitialPaddingForView(this)
    setOnApplyWindowInsetsListener { v, insets ->
        f(v, insets, initialPadding)
        insets
    }
    // Asks for an insets pass once the view is attached, so the listener runs at least once.
    ViewUtils.requestApplyInsetsWhenAttached(this)
}

private fun recordInitialPaddingForView(view: View) = InitialPadding(
    view.paddingLeft,
    view.paddingTop,
    view.paddingRight,
    view.paddingBottom
)
