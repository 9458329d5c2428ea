package com.renvevex.lime.controllers

/**
 * Sealed interface for one-time navigation events triggered from LimeSingleViewModel.
 * 
 * When a navigation event is consumed by the UI, the StateFlow value should be reset to null
 * via [LimeSingleViewModel.onNavigateOutsideConsumed] to prevent re-triggering navigation.
 */
sealed interface NavigateOutside
