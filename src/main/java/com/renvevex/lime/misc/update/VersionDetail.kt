/*
 * Gson maps snake_case JSON keys into a version string and code, and versionCode stays null when
 * its key is absent.
 */
package com.renvevex.lime.misc.update

import com.google.gson.annotations.SerializedName

data class VersionDetail(
    @SerializedName("current_version") val currentVersion: String,
    @SerializedName("version_code") val versionCode: Int?
)
