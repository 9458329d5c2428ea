/*
 * Wraps a Unix time held in either seconds or milliseconds and formats it as a long date or a
 * clock time in the default locale. It returns an empty string if formatting throws.
 */
package com.renvevex.lime.hlsdk.message

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.log10

@JvmInline
value class Timestamp(val original: Double) {

    constructor(t: Long) : this(t.toDouble())

    companion object {
        private const val PATTERN_LONG = "EEE, MMM dd, yyyy"
        private const val PATTERN_SHORT = "hh:mm aa"

        const val ERROR_VALUE = ""
        const val TIMESTAMP_WITH_MILLISECONDS_NUMBER_COUNT = 13
    }

    val t: Long
        get() = original.toLong()

    // A value with 13 or more digits is taken as milliseconds, otherwise as seconds
    private val containsMilliseconds: Boolean
        get() = length >= TIMESTAMP_WITH_MILLISECONDS_NUMBER_COUNT

    val length: Int
        get() {
            val t = this.t
            // Counts the digits of the whole part, ignoring the sign: 1700000000 gives 1 + 9 = 10
            // (seconds), and 1700000000000 gives 1 + 12 = 13 (milliseconds).
            return if (t == 0L) 1 else 1 + log10(abs(t).toDouble()).toInt()
        }

    fun formatLong(): String {
        return format(PATTERN_LONG)
    }

    fun formatShort(): String {
        return format(PATTERN_SHORT)
    }

    private fun format(pattern: String): String {
        return try {
            val date = if (containsMilliseconds) {
                t
            } else {
                // Scales seconds to milliseconds, the unit Date expects.
                TimeUnit.SECONDS.toMillis(t)
            }
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(date))
        } catch (ex: Exception) {
            ERROR_VALUE
        }
    }
}
