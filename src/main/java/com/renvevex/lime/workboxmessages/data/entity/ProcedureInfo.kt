/*
 * Holds procedure details that Gson maps from snake_case JSON keys onto Kotlin properties. Text
 * and QR chat messages carry an instance as procedureInfo and write it back into their metadata
 * JSON. Only comment and valueInfo may be null.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.google.gson.annotations.SerializedName

data class ProcedureInfo (
	@SerializedName("type") val type: String,
	@SerializedName("subtype") val subtype:String,
	@SerializedName("comment") val comment:String?,
	@SerializedName("name") val name: String,
	@SerializedName("step_caption") val stepCaption: String,
	@SerializedName("step_number") val stepNumber: Int,
	@SerializedName("action_number") val actionNumber: Int,
	@SerializedName("task_uuid") val taskUUID: String,
	@SerializedName("task_id") val taskId: Int,
	@SerializedName("procedure_name") val procedureName: String,
	@SerializedName("id") val id:Int,
	@SerializedName("action_time") val actionTime: Long,
    @SerializedName("value_info") val valueInfo:String?,
	@SerializedName("step_mandatory") val stepMandatory: Boolean,
	@SerializedName("knowledge_procedure_id") val knowledgeProcedureId: Int,
	@SerializedName("forwarded") val forwarded: Boolean
){
	companion object{
		/**
		 * A compile-time constant, read without an instance as
		 * ProcedureInfo.PROCEDURE_CHAT_MESSAGE_TYPE_STEP_PROGRESS; nothing in this class compares
		 * type against it.
		 */
		const val PROCEDURE_CHAT_MESSAGE_TYPE_STEP_PROGRESS = "PROCEDURE_STEP_PROGRESS"
	}
}
