/*
 * Pairs a screen-sharing flag with an optional presenter string.
 */
package com.renvevex.libballyhooj.gss.models.state

data class ScreenSharing(
    val isScreenSharing: Boolean,
    val presenter: String?
)
