/*
 * Shows in-call message notifications in a LinearLayout, tracking at most one notification in a
 * top slot and one in a bottom slot. showInCallNotification builds a simple or progress
 * notification, picks a slot with getNextOpenSlot and adds its view. Temporal notifications are
 * dismissed 5 seconds later on the main thread. dismissNotification clears whichever slot holds
 * the notification and reports dismissal of a permanent top notification to the listener, while
 * kill events and progress updates are forwarded to the notifications currently held.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout

import com.renvevex.lime.hlsdk.views.incallnotification.InCallNotification
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import com.renvevex.lime.hlsdk.views.incallnotification.OnNotificationProgressBarChangeListener
import com.renvevex.lime.hlsdk.views.incallnotification.ProgressInCallNotification
import com.renvevex.lime.hlsdk.views.incallnotification.SimpleInCallNotification

class InCallNotificationManager(
    private val notificationLayout: LinearLayout,
    private val inCallNotificationListener: InCallNotificationListener
) {
    private var topNotification: InCallNotification? = null
    /**
     * Only the top slot's dismiss type is kept because permanent notifications are only ever
     * placed in slot 1; dismissNotification reads it to decide whether to call
     * onPermanentNotificationDismissed.
     */
    private var topNotificationDismissType: NotificationDismissType? = null
    private var bottomNotification: InCallNotification? = null

    @JvmOverloads
    fun showInCallNotification(
        msgDesc: CharSequence,
        notificationType: NotificationColorType,
        notificationDismissType: NotificationDismissType = NotificationDismissType.TEMPORAL,
        notificationKillEvent: NotificationKillEvent = NotificationKillEvent.NONE
    ) {
        // A progress notification whose message matches the progress notification already on top
        // is dropped, so repeated calls during one transfer do not stack duplicate bars.
        val notification = if (notificationKillEvent == NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT) {
            val progressNotification = topNotification
            if (progressNotification != null && progressNotification is ProgressInCallNotification && progressNotification.message == msgDesc) {
                return
            }
            ProgressInCallNotification(notificationLayout, msgDesc.toString(), notificationType, notificationKillEvent, this)
        } else {
            SimpleInCallNotification(notificationLayout, msgDesc.toString(), notificationType, notificationKillEvent, this)
        }
        // Slot 1 is the top, 2 is an empty bottom, and 0 means both are taken and the bottom is
        // replaced.
        val slot = getNextOpenSlot(notificationDismissType)
        when (slot) {
            1 -> {
                // The old top and its type are captured before removeAllNotifications clears the
                // fields, so a temporal top can be moved down afterwards.
                val currentNotification = topNotification
                val currentNotificationDismissType = topNotificationDismissType
                if (notificationDismissType == NotificationDismissType.PERMANENT) {
                    removeAllNotifications()
                }
                topNotification = notification
                topNotificationDismissType = notificationDismissType
                showNotification(notification, notificationDismissType)
                // Example: temporal "A" is on top and permanent "B" arrives; all views are
                // removed, B takes the top, and A is re-added in the bottom slot with a fresh
                // 5-second timer.
                if (notificationDismissType == NotificationDismissType.PERMANENT && currentNotification != null && bottomNotification == null && currentNotificationDismissType == NotificationDismissType.TEMPORAL) {
                    replaceBottomNotification(currentNotification, currentNotificationDismissType)
                }
            }
            2 -> {
                bottomNotification = notification
                showNotification(notification, notificationDismissType)
            }
            0 -> replaceBottomNotification(notification, notificationDismissType)
        }
        if (notificationDismissType == NotificationDismissType.PERMANENT) {
            inCallNotificationListener.onPermanentNotificationShowed()
        }
    }

    /**
     * Example: temporal request with top set and bottom empty returns 2; with both set it returns
     * 0; any permanent request, or an empty top, returns 1.
     */
    private fun getNextOpenSlot(dismissType: NotificationDismissType): Int {
        if (dismissType == NotificationDismissType.PERMANENT || topNotification == null) {
            return 1 // open top slot
        }
        return if (bottomNotification == null) 2 else 0
    }

    private fun replaceBottomNotification(
        notification: InCallNotification,
        notificationDismissType: NotificationDismissType
    ) {
        // The previous bottom is dismissed first so the bottom slot never holds two views.
        bottomNotification?.let {
            dismissNotification(it)
        }
        bottomNotification = notification
        showNotification(notification, notificationDismissType)
    }

    private fun showNotification(
        notification: InCallNotification,
        notificationDismissType: NotificationDismissType
    ) {
        notificationLayout.addView(notification.notificationView)
        if (notificationDismissType == NotificationDismissType.TEMPORAL) {
            // The delayed call targets this specific notification, so if it was already dismissed
            // or replaced, the slot checks in dismissNotification leave newer notifications
            // untouched.
            Handler(Looper.getMainLooper()).postDelayed({
                dismissNotification(notification)
            }, 5000L)
        }
    }

    private fun removeAllNotifications() {
        // Clears every child of the layout, not only the two tracked views.
        notificationLayout.removeAllViews()
        topNotification = null
        bottomNotification = null
        topNotificationDismissType = null
    }

    /**
     * Both current notifications receive the event; each decides itself how to react.
     */
    fun onNotificationKillEvent(notificationKillEvent: NotificationKillEvent) {
        val top = topNotification
        val bottom = bottomNotification
        top?.onNotificationKillEvent(notificationKillEvent)
        bottom?.onNotificationKillEvent(notificationKillEvent)
    }

    /**
     * Removes the view, then clears only the slot that still references this notification, so a
     * stale delayed dismissal cannot clear a newer one.
     */
    fun dismissNotification(notification: InCallNotification) {
        notificationLayout.removeView(notification.notificationView)
        if (topNotification == notification) {
            if (topNotificationDismissType == NotificationDismissType.PERMANENT) {
                inCallNotificationListener.onPermanentNotificationDismissed()
            }
            topNotification = null
            topNotificationDismissType = null
        }
        if (bottomNotification == notification) {
            bottomNotification = null
        }
    }

    fun changeProgressBar(percentage: Int, shouldClose: Boolean) {
        // The local copy keeps the delayed dismissal bound to this notification even if the top
        // slot changes within the next 3 seconds.
        val topNotification = topNotification
        if (topNotification != null && topNotification is OnNotificationProgressBarChangeListener) {
            topNotification.onProgressBarChange(percentage)
            if (shouldClose) {
                Handler(Looper.getMainLooper()).postDelayed({
                    dismissNotification(topNotification)
                }, 3000L)
            }
        }
    }
}
