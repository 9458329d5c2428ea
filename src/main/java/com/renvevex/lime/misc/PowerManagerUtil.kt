package com.renvevex.lime.misc

import android.content.Context
import android.os.PowerManager

/**
 * Turns the screen on for an incoming call when a full-screen intent cannot.
 */
object PowerManagerUtil {
    private const val WAKE_TIMEOUT_MS = 10_000L

    @Suppress("DEPRECATION")
    fun wakeApp(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock releases itself after the timeout, so no caller has to hold on to it.
        powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "lime:incoming_call"
        ).acquire(WAKE_TIMEOUT_MS)
    }
}
