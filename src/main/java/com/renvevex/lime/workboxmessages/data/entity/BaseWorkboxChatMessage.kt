/*
 * Common fields of a workbox chat message, with the Type and Status enums and random uuid
 * creation; subclasses supply content and metadata.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.renvevex.libballyhooj.client.models.BriefContact
import java.util.Date
import java.util.UUID

abstract class BaseWorkboxChatMessage (
    val id: Int,
    val workboxId: Int,
    val sender: BriefContact?,
    val senderName: String,
    val type: Type,
    val status: Status,
    val sentTime: Date,
    val editedTime: Date,
    val deleted: Boolean,
    val edited: Boolean,
    val version: Int,
    val uuid: String,
) {
    /**
     * Reads the abstract content, so the text depends on the subclass; sender, times, version and
     * uuid are left out.
     */
    override fun toString(): String {
        return "BaseWorkboxChatMessage(id=$id, workboxId=$workboxId, senderName='$senderName', status=$status, deleted=$deleted, edited=$edited, type=$type, content='$content')"
    }

    enum class Type {
        Text, System, Image, Video, Audio, Document, ProcedureState, QRMessage
    }

    enum class Status {
        Unsent, SentSuccessfully, Failed
    }

    companion object {
        /**
         * Returns a fresh random UUID string on every call.
         */
        fun generateUuid(): String {
            val uuid: String = UUID.randomUUID().toString()
            return uuid
        }
    }

    abstract val content: String

    abstract val metadata: String
}
