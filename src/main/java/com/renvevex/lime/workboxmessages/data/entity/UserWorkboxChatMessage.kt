/*
 * Serves as the shared parent of user-written messages and adds an optional ProcedureInfo on top
 * of BaseWorkboxChatMessage. Unlike the system and procedure-state messages, it takes type as a
 * parameter. Each subclass, such as TextWorkboxChatMessage or QRWorkboxChatMessage, picks its own
 * type and writes procedureInfo into its metadata.
 */
package com.renvevex.lime.workboxmessages.data.entity

import com.renvevex.libballyhooj.client.models.BriefContact
import java.util.Date

abstract class UserWorkboxChatMessage(id: Int,
                                 workboxId: Int,
                                 sender: BriefContact?,
                                 senderName: String,
                                 type: Type,
                                 status: Status,
                                 sentTime: Date,
                                 editedTime: Date,
                                 deleted: Boolean,
                                 edited: Boolean,
                                 version: Int,
                                 uuid: String,
                                 val procedureInfo: ProcedureInfo?
) : BaseWorkboxChatMessage(id, workboxId, sender, senderName, type, status, sentTime, editedTime, deleted, edited, version, uuid)
