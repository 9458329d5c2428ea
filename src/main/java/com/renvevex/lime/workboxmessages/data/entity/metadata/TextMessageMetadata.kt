/*
 * Gson-mapped metadata of a text message: the message string plus procedure info, which may be
 * null.
 */
package com.renvevex.lime.workboxmessages.data.entity.metadata

import com.google.gson.annotations.SerializedName
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo

data class TextMessageMetadata(
    @SerializedName("message") val message: String,
    @SerializedName("procedure_info") val procedureInfo: ProcedureInfo?
)
