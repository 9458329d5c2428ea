package com.renvevex.lime.hlsdk.controllers

/**
 * Data class for info used to render docsharing controls.
 */
data class DocSharingControls(
    val isShown: Boolean = false,
    val isNavigationModeButtonShown: Boolean = false,
    val isMarkupModeButtonShown: Boolean = false,
    val docSharingPageNumberText: String? = null,
    val isPdfViewShown: Boolean = false,
    val currentPage: Int = 0,
    val totalPage: Int = 0
)
