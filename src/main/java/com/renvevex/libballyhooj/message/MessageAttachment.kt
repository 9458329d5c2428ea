/*
 * Describes a message attachment by resource id and MIME type, with an optional thumbnail, name
 * and URIs.
 */
package com.renvevex.libballyhooj.message

import android.net.Uri

data class MessageAttachment(
    val resourceId: String,
    val mimeType: String,
    val thumbnailId: String?,
    val contentName: String?,
    val resourceUri: Uri? = null,
    val thumbnailUri: Uri? = null
)
