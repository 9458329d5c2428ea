/*
 * Identifies the person being called by string id, display name and avatar URL.
 */
package com.talsatra.common.help_lightning.call

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket

data class CalleeInfo(
    val id: String,
    val name: String,
    val avatarUrl: String
) {
    companion object {
        /**
         * The numeric participant id becomes a string, and avatarUrl is always empty here, so
         * callers must treat "" as no avatar.
         */
        fun fromTicketParticipant(participant: Ticket.Participant) =
            CalleeInfo(
                id = participant.id.toString(),
                name = participant.displayName,
                avatarUrl = ""
            )
    }
}
