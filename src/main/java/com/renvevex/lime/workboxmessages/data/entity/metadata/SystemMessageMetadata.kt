/*
 * Gson-mapped metadata of a system message: who the action concerns, who performed it, when, and
 * for how long.
 */
package com.renvevex.lime.workboxmessages.data.entity.metadata

import com.google.gson.annotations.SerializedName

data class SystemMessageMetadata(
    @SerializedName("action_subject_participant_id") val participantId: Int,
    @SerializedName("action_subject_participant_name") val participantName: String?,
    @SerializedName("action_time") val actionTime: Int,
    @SerializedName("duration") val duration: Int,
    @SerializedName("action_by_participant_id") val byParticipantId: Int?,
    @SerializedName("action_by_participant_name") val byParticipantName: String?
)
