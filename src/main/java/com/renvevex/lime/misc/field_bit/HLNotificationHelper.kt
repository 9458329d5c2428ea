/*
 * Wraps a notification's destination intent in a PendingIntent that also opens the app's main
 * screen, for notifications raised by the Talsatra side.
 */
package com.renvevex.lime.misc.field_bit

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.talsatra.common.help_lightning.TorvaTorNotificationHelper
import com.renvevex.lime.misc.NotificationUtil

object HLNotificationHelper : TorvaTorNotificationHelper {
    override fun createNotificationWrapperIntent(
        context: Context, destination: Intent, notificationId: Int
    ): PendingIntent {
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops receivers from changing the intent.
        return NotificationUtil.addAppMainScreenToPendingIntent(
            context, destination, notificationId, PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        )
    }

}
