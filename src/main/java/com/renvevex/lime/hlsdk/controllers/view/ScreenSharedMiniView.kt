/*
 * Frame view that sets match-parent layout params on itself and inflates the
 * screen_sharing_mini_view layout as its only content.
 */
package com.renvevex.lime.hlsdk.controllers.view

import android.content.Context
import android.widget.FrameLayout
import com.renvevex.lime.hlsdk.R

class ScreenSharedMiniView(context: Context) : FrameLayout(context) {

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        inflate(context, R.layout.screen_sharing_mini_view, this)
    }
}
