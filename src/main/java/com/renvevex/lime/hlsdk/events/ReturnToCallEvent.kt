package com.renvevex.lime.hlsdk.events

/**
 * Event signaling a return to the call
 */
class ReturnToCallEvent
