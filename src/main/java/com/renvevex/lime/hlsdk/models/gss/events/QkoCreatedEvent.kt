/*
 * Event data with one flag, isOwnedByUs, defaulting to false when omitted.
 */
package com.renvevex.lime.hlsdk.models.gss.events

data class QkoCreatedEvent(val isOwnedByUs: Boolean = false)
