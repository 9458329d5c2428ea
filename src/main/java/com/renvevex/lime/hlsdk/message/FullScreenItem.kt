/*
 * Data for a full-screen item view: content location, type and name, plus share-menu, progress and
 * placeholder flags.
 */
package com.renvevex.lime.hlsdk.message

import android.net.Uri

data class FullScreenItem(
    val title: String,
    val mimeType: String,
    val uri: Uri?,
    val resourceId: String,
    val fileName: String,
    val showShareMenuItem: Boolean,
    val showMainProgressBar: Boolean = false,
    val usePlaceHolder: Boolean = false
)
