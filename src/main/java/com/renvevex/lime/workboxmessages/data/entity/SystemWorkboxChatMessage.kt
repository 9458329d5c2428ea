/*
 * Models a system-generated chat message fixed to Type.System, whose kind is one of the
 * SystemWorkboxMessageSubtype constants. The metadata getter writes the subtype under the key
 * system_message_type, and the companion's extractSubtypeFromMetadata reads that key back, so the
 * two must keep the same key and constant names.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.workboxmessages.data.entity.metadata.SystemMessageMetadata
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

open class SystemWorkboxChatMessage(
    val subtype: SystemWorkboxMessageSubtype,
    val systemMessageData:SystemMessageMetadata,
    id: Int,
    workboxId: Int,
    sender: BriefContact?,
    senderName: String,
    status: Status,
    sentTime: Date,
    editedTime: Date,
    deleted: Boolean,
    edited: Boolean,
    version: Int,
    uuid: String
) : BaseWorkboxChatMessage(id, workboxId, sender, senderName, Type.System, status, sentTime, editedTime, deleted, edited, version, uuid) {
    override val metadata: String get() {
        return JSONObject()
            .put("system_message_type", subtype)
            .put("message_type", Type.System)
            .toString()
    }

    override val content: String get() {
        return subtype.name
    }

    companion object {
        /**
         * Throws JSONException when the string is not JSON or lacks the key, and
         * IllegalArgumentException from valueOf when the stored name matches no constant.
         */
        @Throws(JSONException::class)
        fun extractSubtypeFromMetadata(metadata:String): SystemWorkboxMessageSubtype {
            return SystemWorkboxMessageSubtype.valueOf(JSONObject(metadata).getString("system_message_type"))
        }
    }
}
