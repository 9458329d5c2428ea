/*
 * Progress-bar variant of the in-call notification. buildView inflates the progress layout, colors
 * it by category, renders the message as HTML, wires drag and fling handling, and returns the
 * inner container rather than the inflated root. The progress bar is looked up only when the kill
 * event is TRANSMITTING_PHOTO_OR_DOCUMENT; otherwise onProgressBarChange does nothing. Values
 * other than 100 are applied at once, while 100 is animated and only refreshes the percentage
 * label once the animation ends. onProgressBarChange depends on buildView having run, which
 * happens on the first read of notificationView.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.text.Html
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.InCallNotificationManager
import timber.log.Timber

class ProgressInCallNotification @JvmOverloads constructor(
    parentView: ViewGroup,
    message: String,
    category: NotificationColorType = NotificationColorType.INFO,
    notificationKillEvent: NotificationKillEvent = NotificationKillEvent.NONE,
    notificationManager: InCallNotificationManager
) : InCallNotification(
    parentView = parentView,
    message = message,
    category = category,
    notificationKillEvent = notificationKillEvent,
    notificationManager = notificationManager
), OnNotificationProgressBarChangeListener {

    /**
     * Stays null unless the kill event is TRANSMITTING_PHOTO_OR_DOCUMENT, which turns progress
     * updates into no-ops.
     */
    private var progressBar: ProgressBar? = null
    private var percentageTextView: TextView? = null

    override fun buildView(): View {
        val viewInflater =
            parentView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


        // Build the notification view and the gesture detector
        val notificationView =
            viewInflater.inflate(R.layout.in_call_notification_progress, null)

        // The container is what gets colored, receives touches and is returned as
        // notificationView.
        val notificationContainer = notificationView.findViewById<View>(R.id.notification_view)
        // Created before the touch listener below, because that listener forwards every event to
        // this lateinit detector.
        gestureDetector = GestureDetector(parentView.context, this)

        val textView = notificationView.findViewById<TextView>(R.id.message_text)
        percentageTextView = notificationView.findViewById(R.id.percent_text)

        //Setup the view background color according the category
        when (category) {
            NotificationColorType.INFO -> notificationContainer.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_info
                )
            )
            NotificationColorType.PROMPT -> notificationContainer.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_prompt
                )
            )
            NotificationColorType.ALERT -> notificationContainer.setBackgroundColor(
                ContextCompat.getColor(
                    parentView.context,
                    R.color.in_call_notification_alert
                )
            )
        }


        // Html.fromHtml(String) is deprecated since API 24; the suppression keeps the
        // single-argument call.
        @Suppress("DEPRECATION")
        textView.text = Html.fromHtml(message)
        // Gives the message view a fresh runtime id, so it no longer matches R.id.message_text.
        textView.id = View.generateViewId()

        //Avoid the underlying data to be clicked with the same intercepted gesture
        notificationContainer.setOnClickListener { }

        // Each event goes to the gesture detector first so flings are detected, then drags move
        // the view horizontally; returning true consumes every event.
        notificationContainer.setOnTouchListener { view, motionEvent ->

            gestureDetector.onTouchEvent(motionEvent)

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Example: with the view at x 0, a touch at rawX 300 gives xDiff -300, and a
                    // move to rawX 340 sets translationX to 40.
                    xDiff = view.x - motionEvent.rawX
                }
                MotionEvent.ACTION_UP -> {
                    // After a fling the view is left to the fling animation; otherwise it snaps
                    // back to x 0.
                    if (!isFlinging)
                        view.x = 0f
                }
                MotionEvent.ACTION_MOVE -> view.translationX = motionEvent.rawX + xDiff
            }
            true
        }

        if (notificationKillEvent == NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT) {
            progressBar = notificationView.findViewById(R.id.notification_progress_bar)
        }

        return notificationContainer

    }

    override fun onProgressBarChange(value: Int) {
        // Local copies let the null checks smart-cast the mutable properties.
        val progressBar = progressBar
        val percText = percentageTextView

        Timber.d("ANDRSDK-839 start update %s", value)
        if (progressBar != null) {
            // Any value other than 100 is set directly, and the label shows the bar's stored
            // progress, which the bar clamps to its range.
            if (value != 100) {
                progressBar.progress = value
                percText?.let {
                    it.text = "${progressBar.progress}%"
                }
            } else {
                // Completion animates from the current progress to 100 over 300 ms, and the label
                // keeps its previous text until the animation ends.
                ObjectAnimator.ofInt(progressBar, "progress", value)
                    .apply {
                        duration = 300
                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {}

                            // Reads the bar's progress after the animation, so the label shows the
                            // final value the bar holds.
                            override fun onAnimationEnd(animation: Animator) {
                                Timber.d("ANDRSDK-839 updated to %s", value)
                                percText?.let {
                                    it.text = "${progressBar.progress}%"
                                }
                            }

                            override fun onAnimationCancel(animation: Animator) {}
                            override fun onAnimationRepeat(animation: Animator) {}
                        })
                    }.start()

            }
        }
    }
}
