/*
 * Truncates a Float toward zero at one decimal, so 2.79 becomes 2.7.
 */
package com.renvevex.libballyhooj.utils

import java.math.BigDecimal
import java.math.RoundingMode

fun Float.roundToOneDecimal() : Float {
    val divisorDecimal = BigDecimal(this.toString()).setScale(1, RoundingMode.DOWN)
    return divisorDecimal.toFloat()
}
