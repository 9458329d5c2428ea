/*
 * Participant id and name, serialized by Gson under the keys participant_id and participant_name.
 */
package com.renvevex.lime.hlsdk.message.ai.data.model.parameters

import com.google.gson.annotations.SerializedName

data class EnableAiMessageParams(
    @SerializedName("participant_id")
    val participantId: String,
    @SerializedName("participant_name")
    val participantName: String
)
