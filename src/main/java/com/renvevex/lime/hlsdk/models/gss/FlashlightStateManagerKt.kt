/*
 * Schema version threshold at and above which flashlight state travels through shared session
 * state.
 */
package com.renvevex.lime.hlsdk.models.gss

internal const val MIN_SUPPORT_SCHEMA_VERSION = 0x10
