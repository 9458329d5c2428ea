/*
 * Immutable event data pairing a requestor id with an includeGps flag.
 */
package com.renvevex.lime.hlsdk.models.gss.events

data class CaptureModeScreenshotRequestedEvent(
    val requestorId: String,
    val includeGps: Boolean,
)
