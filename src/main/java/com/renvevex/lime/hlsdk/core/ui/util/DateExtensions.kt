/*
 * Formats a date relative to now: a clock time for today, a weekday name within the past week, and
 * a short numeric date otherwise.
 */
package com.renvevex.lime.hlsdk.core.ui.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

fun Date.toFormattedString(): String {
    val daysCount = ((System.currentTimeMillis() - time) / TimeUnit.DAYS.toMillis(1)).toInt()
    val calendar = Calendar.getInstance()
    calendar.time = this
    val weekDay = calendar.get(Calendar.DAY_OF_WEEK)

    calendar.time = Date()
    val todayWeekDay = calendar.get(Calendar.DAY_OF_WEEK)
    // A date 10 hours old that fell on yesterday's weekday has a daysCount of 0 but a different
    // weekday, so it shows the weekday name, not a time.
    val dateFormat = if (daysCount == 0 && weekDay == todayWeekDay) {
        SimpleDateFormat("h:mm a", Locale.getDefault())
    } else if (daysCount < WEEK_DAYS_AMOUNT) {
        SimpleDateFormat("EEEE", Locale.getDefault())
    } else {
        SimpleDateFormat("M/d/yy", Locale.getDefault())
    }
    return dateFormat.format(this)
}

private const val WEEK_DAYS_AMOUNT = 7
