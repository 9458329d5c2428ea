/*
 * Pairs nullable helper and receiver strings describing the last shared video.
 */
package com.renvevex.libballyhooj.gss.models.state

data class LastSharedVideo(
    val helper: String?,
    val receiver: String?,
)
