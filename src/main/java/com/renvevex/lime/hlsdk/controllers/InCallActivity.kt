package com.renvevex.lime.hlsdk.controllers

/**
 * Private at top level, so visible only within this file.
 */
private const val CAPTIONS_FADE_AWAY_TIME = 5000L
