/*
 * Data for a long-clicked message: its view, resource, MIME type and share-menu flag.
 */
package com.renvevex.lime.hlsdk.message

import android.view.View

data class LongClickItem(
    val view: View,
    val mimeType: String,
    val resourceId: String,
    val message: ChatMessageUi,
    val showShareMenuItem: Boolean
)
