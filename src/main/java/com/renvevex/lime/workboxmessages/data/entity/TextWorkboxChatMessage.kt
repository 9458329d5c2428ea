/*
 * Models a plain text chat message as a UserWorkboxChatMessage fixed to Type.Text. Its
 * procedureInfo defaults to null when the caller gives none, and the parent class holds it.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.google.gson.Gson
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.workboxmessages.data.entity.metadata.TextMessageMetadata
import java.util.Date

class TextWorkboxChatMessage(val message:String,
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
                             uuid: String,
                             procedureInfo: ProcedureInfo? = null
) : UserWorkboxChatMessage(id, workboxId, sender, senderName, Type.Text, status, sentTime, editedTime, deleted, edited, version, uuid, procedureInfo) {
    /**
     * Builds JSON from the text and the inherited procedureInfo with a new Gson instance on each
     * read. When procedureInfo is null, Gson omits it and only the message remains.
     */
    override val metadata: String get() = Gson().toJson(TextMessageMetadata(message,procedureInfo))

    override val content: String get() = message
}
