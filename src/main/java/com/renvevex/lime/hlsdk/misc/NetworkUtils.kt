package com.renvevex.lime.hlsdk.misc

object NetworkUtils {
    /** Bandwidth thresholds used to pick the number of bars. */
    private const val BANDWIDTH_LEVEL_1 = 200.toLong()

    private const val BANDWIDTH_LEVEL_2 = 350.toLong()

    private const val BANDWIDTH_LEVEL_3 = 550.toLong()

    private const val BANDWIDTH_LEVEL_4 = 550.toLong()

    private const val BARS_COUNT_1 = 1

    private const val BARS_COUNT_2 = 2

    private const val BARS_COUNT_3 = 3

    private const val BARS_COUNT_4 = 4

    private const val BARS_COUNT_5 = 5

    /** Represents the input bandwidthLevel is not defined.  */
    private const val BANDWIDTH_LEVEL_NOT_DEFINED = -1L

    /** Get number of bars based on the bandwidth level  */
    fun getNumberOfBarsFromBandwidth(totalBandwidth: Long): Int {
        // An undefined level (-1) and anything above 550 both show the full 5 bars.
        if (totalBandwidth != BANDWIDTH_LEVEL_NOT_DEFINED && totalBandwidth <= BANDWIDTH_LEVEL_4) {
            return when {
                totalBandwidth > BANDWIDTH_LEVEL_3 -> {
                    BARS_COUNT_4
                }
                // For example, 400 gives 3 bars, 300 gives 2, and 200 or less gives 1.
                totalBandwidth > BANDWIDTH_LEVEL_2 -> {
                    BARS_COUNT_3
                }
                totalBandwidth > BANDWIDTH_LEVEL_1 -> {
                    BARS_COUNT_2
                }
                else -> {
                    BARS_COUNT_1
                }
            }
        }
        return BARS_COUNT_5
    }
}
