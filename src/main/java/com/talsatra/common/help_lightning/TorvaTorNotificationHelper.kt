/*
 * Wraps a destination Intent in a PendingIntent tied to the given notification id.
 */
package com.talsatra.common.help_lightning

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

interface TorvaTorNotificationHelper {
    fun createNotificationWrapperIntent(context: Context, destination: Intent, notificationId: Int): PendingIntent
}
