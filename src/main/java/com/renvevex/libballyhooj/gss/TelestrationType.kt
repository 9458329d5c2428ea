/*
 * Kinds of telestration; toString gives lowercase names, such as "ar_push_pins", using Locale.ROOT
 * so results don't vary with device locale.
 */
package com.renvevex.libballyhooj.gss

import java.util.Locale

enum class TelestrationType {
    ARROWS,
    CURVES,
    PUSH_PINS,
    POINTERS,
    AR_CURVES,
    AR_ARROWS,
    AR_PUSH_PINS,
    OVERLAY_IMAGES;

    override fun toString(): String {
        return name.lowercase(Locale.ROOT)
    }
}
