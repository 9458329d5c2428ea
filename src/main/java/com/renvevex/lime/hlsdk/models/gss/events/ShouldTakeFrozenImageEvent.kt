/*
 * Marker event with no data; instances compare by identity, not value.
 */
package com.renvevex.lime.hlsdk.models.gss.events

class ShouldTakeFrozenImageEvent
