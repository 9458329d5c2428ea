/*
 * Builds the view for a plain text in-call banner. It inflates a layout, colours the banner by
 * category, renders the message as HTML, and lets the user drag the banner sideways. Touch events
 * go both to a gesture detector that uses this object as its listener and to a drag handler that
 * moves the view.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

import android.content.Context
import android.text.Html
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.InCallNotificationManager

class SimpleInCallNotification @JvmOverloads constructor(
    parentView: ViewGroup,
    message: String,
    category: NotificationColorType = NotificationColorType.INFO,
    notificationKillEvent: NotificationKillEvent = NotificationKillEvent.NONE,
    notificationManager: InCallNotificationManager
) : InCallNotification(parentView, message, category, notificationKillEvent, notificationManager) {
    /**
     * Returns the inner notification_view rather than the inflated root. That root was inflated
     * with no parent, so it gets no layout params from parentView.
     */
    override fun buildView(): View {
        val inflater =
            parentView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val bannerNotification = inflater.inflate(
            R.layout.in_call_notification_simple,
            null
        )
        val notificationView = bannerNotification.findViewById<View>(R.id.notification_view)
        // The detector is created before the touch listener below, which calls it on every event.
        gestureDetector = GestureDetector(parentView.context, this)
        // Any category other than these three keeps the background defined in the layout.
        when (category) {
            NotificationColorType.INFO -> notificationView.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_info
                )
            )
            NotificationColorType.PROMPT -> notificationView.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_prompt
                )
            )
            NotificationColorType.ALERT -> notificationView.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_alert
                )
            )
            else -> {
            }
        }
        bannerNotification.findViewById<TextView>(R.id.message_text)
            .text = Html.fromHtml(message)
        // Each banner gets a fresh id, so several banners in the same parent do not share the
        // layout's R.id.notification_view.
        notificationView.id = View.generateViewId()
        notificationView.setOnClickListener { }
        notificationView.setOnTouchListener { view, motionEvent ->
            gestureDetector.onTouchEvent(motionEvent)
            // Dragging keeps the offset from ACTION_DOWN. For example, view.x 0 and a touch at
            // rawX 300 give xDiff -300. Moving to rawX 420 then sets translationX to 120.
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    xDiff = view.x - motionEvent.rawX
                }
                // A release that is not a fling puts the view back at x 0.
                MotionEvent.ACTION_UP -> if (!isFlinging) {
                    view.x = 0f
                }
                MotionEvent.ACTION_MOVE -> view.translationX = motionEvent.rawX + xDiff
                else -> {
                }
            }
            // Returning true consumes every event, so this view receives the whole gesture.
            true
        }

        return notificationView
    }
}
