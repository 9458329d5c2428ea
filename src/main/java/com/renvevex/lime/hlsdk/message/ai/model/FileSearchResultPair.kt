/*
 * Hits come two per entry: c0 is non-nullable, and c1 may be null.
 */
package com.renvevex.lime.hlsdk.message.ai.model

import com.google.gson.annotations.SerializedName

data class FileSearchResultPair(
    @SerializedName("c0")
    val c0: FileSearchResult,
    @SerializedName("c1")
    val c1: FileSearchResult?
)
