/*
 * Event data holding one file path, which is allowed to be null.
 */
package com.renvevex.lime.hlsdk.models.gss.events

data class ContinueUploadingCapturedImageEvent(
        val filePath: String?
)
