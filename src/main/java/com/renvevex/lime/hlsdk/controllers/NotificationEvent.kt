/*
 * Describes one in-call notification: a string resource plus color, dismissal and kill behavior.
 * These default to INFO, TEMPORAL and NONE, and the free text defaults to empty.
 */
package com.renvevex.lime.hlsdk.controllers

import androidx.annotation.StringRes
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent

data class NotificationEvent(
    @StringRes val resourceId: Int,
    val colorType: NotificationColorType = NotificationColorType.INFO,
    val dismissType: NotificationDismissType = NotificationDismissType.TEMPORAL,
    val killEvent: NotificationKillEvent = NotificationKillEvent.NONE,
    val text: String = ""
)
