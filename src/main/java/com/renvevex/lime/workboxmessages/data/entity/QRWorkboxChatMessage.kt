/*
 * Models a QR chat message as a UserWorkboxChatMessage fixed to Type.QRMessage. The message text
 * and optional title stay in this class. The parent keeps procedureInfo, which defaults to null.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.google.gson.Gson
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.workboxmessages.data.entity.metadata.QRMessageMetadata
import java.util.Date

class QRWorkboxChatMessage (val message:String,
                            val title:String?,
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
                            procedureInfo: ProcedureInfo?=null) :
    UserWorkboxChatMessage(id, workboxId, sender, senderName, Type.QRMessage, status, sentTime, editedTime,
        deleted, edited, version, uuid,procedureInfo) {
    /**
     * A new Gson instance serializes message, title and the inherited procedureInfo on every read.
     * A null title or procedureInfo is left out, because Gson skips null fields by default.
     */
    override val metadata: String get() = Gson().toJson(QRMessageMetadata(message,title,procedureInfo))

    override val content: String get() = message
}
