/*
 * One search hit as Gson reads it from snake_case keys; only thumbnailUrl is a var, so it alone
 * can be replaced after parsing.
 */
package com.renvevex.lime.hlsdk.message.ai.model

import com.google.gson.annotations.SerializedName

data class FileSearchResult(
    @SerializedName("file_name")
    val fileName: String,
    @SerializedName("mime_type")
    val mimeType: String,
    @SerializedName("file_index")
    val fileIndex: Int,
    @SerializedName("file_url")
    val fileUrl: String,
    @SerializedName("thumbnail_url")
    var thumbnailUrl: String
)
