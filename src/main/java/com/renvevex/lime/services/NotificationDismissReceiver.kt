package com.renvevex.lime.services

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason

/**
 * Receives the Decline action of the incoming-call notification: declines the call and removes
 * the notification whose id the intent carries.
 */
class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        HLClient.sendUserLogEvent(LogLevel.INFO, "user declined incoming call from notification")
        HLClient.declineCall(NoAnswerReason.CALL_DECLINED)
        val notificationId = intent.getIntExtra("notificationId", -1)
        if (notificationId != -1) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notificationId)
        }
    }
}
