/*
 * A LinearLayout that shows a label and shrinks it away a few seconds after the button is made
 * visible. setVisibility drives the whole sequence: on a change from not visible to VISIBLE it
 * restores the label to wrap-content width, then asks animateCollapse to schedule the shrink. A
 * main-looper Handler holds the pending collapse, and each new schedule first clears the old one,
 * so showing the button again restarts the countdown.
 */
package com.renvevex.lime.hlsdk.views

import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import com.renvevex.lime.hlsdk.R
import java.util.concurrent.TimeUnit

class BackToLiveVideoButton(
        context: Context,
        attrs: AttributeSet?) : LinearLayout(context, attrs) {
    companion object {
        /**
         * Delay in milliseconds before the collapse starts: 3000 ms is three seconds after the
         * button becomes visible.
         */
        private const val COLLAPSE_DELAY  = 3000L
    }

    init {
        inflate(context, R.layout.back_to_live_video_button, this)
    }

    /**
     * Looked up again on each access rather than cached.
     */
    private val label: View get() = findViewById(R.id.back_to_live_video_label)

    private val collapseHandler = Handler(Looper.getMainLooper())

    override fun setVisibility(visibility: Int) {
        // Only a real hidden-to-visible change restarts the cycle, so repeated VISIBLE calls do
        // not reset a label that is already shrinking.
        if (this.visibility != VISIBLE && visibility == VISIBLE) {
            resetState()
            animateCollapse()
        }
        super.setVisibility(visibility)
    }

    private fun animateCollapse() {
        // Drops any collapse still waiting, so at most one delayed collapse is pending.
        collapseHandler.removeCallbacksAndMessages(null)
        collapseHandler.postDelayed({
            // The label's width is read when the posted block runs, after the delay, so it is the
            // laid-out wrap-content width set by resetState.
            val animator = ValueAnimator.ofInt(label.width, 0).apply {
                duration = TimeUnit.SECONDS.toMillis(1)
                interpolator = DecelerateInterpolator()
                addUpdateListener { applyLabelWidth(it.animatedValue as Int) }
            }
            animator.start()
        }, COLLAPSE_DELAY)
    }

    private fun applyLabelWidth(width: Int) {
        label.layoutParams.width = width
        label.requestLayout()
    }

    /**
     * WRAP_CONTENT is a negative sentinel width that lets layout measure the label's natural size
     * again.
     */
    private fun resetState() {
        applyLabelWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
    }

}
