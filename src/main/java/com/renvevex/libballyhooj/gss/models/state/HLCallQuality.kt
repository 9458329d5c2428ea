/*
 * Converts an integer to a `Status` by ordinal, clamping values out of range. For example, -3
 * gives UNKNOWN and 7 gives R720P.
 */
package com.renvevex.libballyhooj.gss.models.state

import kotlin.math.max
import kotlin.math.min

class HLCallQuality(status: Int, var updatedBy: String) {
    var status: Status

    enum class Status {
        UNKNOWN,
        AUDIO_PLUS,
        R480P,
        R720P;

        companion object {
            /**
             * Excludes UNKNOWN.
             */
            val selectableValues: Array<Status>
                get() = arrayOf(AUDIO_PLUS, R480P, R720P)
        }
    }

    init {
        this.status = Status.values()[min(Status.values().size - 1, max(0, status))]
    }
}
