package com.renvevex.lime.hlsdk.events

/**
 * Event signalling that a telestration was deleted
 */
class TelestrationDeletedEvent
