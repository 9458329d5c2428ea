package com.renvevex.lime.hlsdk.core.ui.ongoing_session

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.renvevex.lime.hlsdk.R

private const val VIDEO_WIDTH_DP = 72f
private const val VIDEO_HEIGHT_DP = 96f

/**
 * Strip shown over other screens while a call is minimized: the call's mini video view, its
 * title and an end button. A tap anywhere else returns to the call. Hidden while there is no
 * minimized call.
 */
class OngoingCallMiniView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: OngoingCallListener? = null
    private val videoContainer = FrameLayout(context)
    private val title = TextView(context)
    private val endButton = ImageButton(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(videoContainer, LayoutParams(dp(VIDEO_WIDTH_DP), dp(VIDEO_HEIGHT_DP)))
        addView(title, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        title.setPadding(dp(8f), 0, dp(8f), 0)
        endButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        endButton.contentDescription = context.getString(R.string.hangup)
        addView(endButton, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setOnClickListener { listener?.onMaximizeCall() }
        endButton.setOnClickListener { listener?.onEndCall() }
        visibility = View.GONE
    }

    fun setOngoingCallListener(listener: OngoingCallListener?) {
        this.listener = listener
    }

    /**
     * Takes over the call's mini view (removing it from where it was shown before), or hides the
     * strip when there is none.
     */
    fun setCallInfo(miniView: View?, callTitle: String?) {
        videoContainer.removeAllViews()
        if (miniView == null) {
            visibility = View.GONE
            return
        }
        (miniView.parent as? ViewGroup)?.removeView(miniView)
        videoContainer.addView(miniView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        title.text = callTitle ?: ""
        visibility = View.VISIBLE
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
