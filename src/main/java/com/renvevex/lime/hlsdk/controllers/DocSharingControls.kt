package com.renvevex.lime.hlsdk.controllers

/**
 * Data class for info used to render docsharing controls.
 */
data class DocSharingControls(
    val shouldShowDocSharingPanel: Boolean = false,
    val shouldShowNavigationBackButton: Boolean = false,
    val shouldShowMarkupButton: Boolean = false,
    val docSharingMarkupModeText: String? = null,
    val shouldShowPdfIcon: Boolean = false,
    val currentPage: Int = 0,
    val totalPage: Int = 0
)
