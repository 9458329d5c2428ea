package com.renvevex.lime.misc.update

import com.google.gson.annotations.SerializedName

/**
 * Android specific version details.
 */
data class Android(
    val apk: VersionDetail,
    @SerializedName("realware")
    val realWare: VersionDetail,
    @SerializedName("vuzix")
    val vuzix: VersionDetail,
)
