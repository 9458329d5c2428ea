/*
 * Passes an enum through an Intent as its ordinal, keyed by the enum class name; reading gives
 * null when the key is absent.
 */
package com.renvevex.lime.misc.ext

import android.content.Intent

inline fun <reified T : Enum<T>> Intent.putExtra(enumArg: T): Intent {
    return putExtra(T::class.java.name, enumArg.ordinal)
}

inline fun <reified T : Enum<T>> Intent.getEnumExtra(): T? {
    val enumClass = T::class.java.name
    val ordinal = getIntExtra(enumClass, -1)
    return when (ordinal) {
        -1 -> null
        else -> T::class.java.enumConstants?.get(ordinal)
    }
}
