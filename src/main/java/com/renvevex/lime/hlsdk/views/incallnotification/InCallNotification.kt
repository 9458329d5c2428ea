/*
 * Base class for a swipeable in-call notification. Subclasses supply the view through buildView,
 * which runs lazily the first time notificationView is read. The class is itself the gesture
 * listener, so a subclass must create gestureDetector and feed it touch events. A fling slides the
 * view sideways and, 500 ms later, asks the notification manager to dismiss it.
 * onNotificationKillEvent dismisses the notification when the reported event equals the one it was
 * built with.
 */
package com.renvevex.lime.hlsdk.views.incallnotification

import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import com.renvevex.lime.hlsdk.controllers.InCallNotificationManager
import timber.log.Timber

abstract class InCallNotification @JvmOverloads constructor(
    val parentView: ViewGroup,
    val message: String,
    val category: NotificationColorType = NotificationColorType.INFO,
    val notificationKillEvent: NotificationKillEvent = NotificationKillEvent.NONE,
    val notificationManager: InCallNotificationManager
) : GestureDetector.OnGestureListener {

    /**
     * Must be assigned by the subclass before any touch is forwarded; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gestureDetector: GestureDetector

    /**
     * Offset between the view's x and the finger's raw x, for subclasses that drag the view.
     */
    var xDiff = 0f
    /**
     * Set by onFling and never cleared here, so once flung the notification stays flagged.
     */
    var isFlinging = false


    val notificationView: View by lazy { buildView() }

    override fun onDown(e: MotionEvent): Boolean {
        Timber.d("onDown")
        return true
    }

    override fun onShowPress(e: MotionEvent) {
        Timber.d("onShowPress")
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        Timber.d("onSingleTapUp")
        return true
    }

    override fun onScroll(downEvent: MotionEvent?, currentMotionEvent: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        Timber.d("onScroll")
        return true
    }

    override fun onLongPress(e: MotionEvent) {
        Timber.d("onLongPress")

    }

    override fun onFling(
        firstEvent: MotionEvent?,
        e1: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        isFlinging = true
        val kickAnimation = FlingAnimation(notificationView, DynamicAnimation.TRANSLATION_X)
        // Only the direction of the fling is used: velocityX -120 slides left at a fixed -7500
        // px/s.
        kickAnimation.setStartVelocity(if (velocityX < 0) -7500f else 7500f)
        kickAnimation.friction = 0.1f
        kickAnimation.start()
        // The delay lets the slide play before dismissal, which runs on the main looper of the
        // parent's context.
        Handler(parentView.context.mainLooper).postDelayed(
            {
                notificationManager.dismissNotification(this@InCallNotification)
            }, 500
        )
        return true
    }

    /**
     * Builds the view for the notification
     * */
    abstract fun buildView(): View

    fun onNotificationKillEvent(notificationKillEvent: NotificationKillEvent) {
        // Notifications left at the default NONE are dismissed whenever NONE is reported.
        if (notificationKillEvent == this.notificationKillEvent) {
            notificationManager.dismissNotification(this)
        }
    }

}
