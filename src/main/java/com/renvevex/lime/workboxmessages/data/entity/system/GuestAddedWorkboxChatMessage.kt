/*
 * Defines the system chat message for a workbox with the GuestAdded subtype. It adds two strings,
 * action and inviteType, and passes every other field unchanged to SystemWorkboxChatMessage.
 */
package com.renvevex.lime.workboxmessages.data.entity.system

import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxMessageSubtype
import com.renvevex.lime.workboxmessages.data.entity.metadata.SystemMessageMetadata
import java.util.Date

/**
 * The subtype is fixed to GuestAdded here, so callers supply only the shared message fields plus
 * action and inviteType. inviteType is a plain String and is not limited to the companion
 * constants.
 */
class GuestAddedWorkboxChatMessage(
    val action: String,
    val inviteType: String,
    systemMessageData: SystemMessageMetadata,
    id: Int,
    workboxId: Int,
    sender: BriefContact?,
    senderName: String,
    status: BaseWorkboxChatMessage.Status,
    sentTime: Date,
    editedTime: Date,
    deleted: Boolean,
    edited: Boolean,
    version: Int,
    uuid: String
) : SystemWorkboxChatMessage(
    SystemWorkboxMessageSubtype.GuestAdded,
    systemMessageData,
    id,
    workboxId,
    sender,
    senderName,
    status,
    sentTime,
    editedTime,
    deleted,
    edited,
    version,
    uuid
) {
    /**
     * Known inviteType values. Nothing in this class checks inviteType against them.
     */
    companion object {
        const val INVITE_TYPE_EMAIL = "email"
        const val INVITE_TYPE_PHONE = "phone"
        const val INVITE_TYPE_EMAIL_AND_PHONE = "email_and_phone"
    }
}
