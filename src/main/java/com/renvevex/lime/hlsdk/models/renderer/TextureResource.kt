package com.renvevex.lime.hlsdk.models.renderer

import android.net.Uri

/*
 * If both resource ID and URI exist, URI will be used to load the texture and no resource ID look up will be done
 */
internal data class TextureResource(
    val resourceId: String?,
    val uri: Uri?,
    val mimeType: String
)
