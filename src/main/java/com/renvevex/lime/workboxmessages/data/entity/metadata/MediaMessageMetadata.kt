/*
 * Gson-mapped metadata of a media message: file URL, filename and MIME type, plus optional
 * description, placeholder URL and procedure info.
 */
package com.renvevex.lime.workboxmessages.data.entity.metadata

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo

data class MediaMessageMetadata(
    @SerializedName("url") val url: String,
    @SerializedName("description") val description: String?,
    @SerializedName("filename") val filename: String,
    @SerializedName("mimetype") val mimeType: String,
    @SerializedName("placeholder_url") val placeholderUrl: String?,
    @SerializedName("procedure_info") val procedureInfo: ProcedureInfo?
)
