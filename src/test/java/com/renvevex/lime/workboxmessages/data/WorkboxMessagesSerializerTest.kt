/*
 * Feeds WorkboxMessagesSerializer.deserialize maps shaped like server messages and checks which
 * message types it builds. serverMessage fills the common fields (id 4 in workbox 7 from user 3)
 * and takes the type and the metadata JSON string as arguments. The tests cover a text message
 * read back from the metadata that a local message produces, and two system messages: one plain
 * and one that becomes GuestAddedWorkboxChatMessage.
 */
package com.renvevex.lime.workboxmessages.data

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Status
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxMessageSubtype
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.WorkboxMessagesSerializer
import com.renvevex.lime.workboxmessages.data.entity.system.GuestAddedWorkboxChatMessage
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkboxMessagesSerializerTest {
    private fun serverMessage(type: String, metadata: String) = mapOf(
        "id" to 4, "workbox_id" to 7, "user_name" to "Ann", "type" to type, "metadata" to metadata,
        "user" to mutableMapOf<String, Any?>("id" to 3, "name" to "Ann", "username" to "ann", "favorite" to false,
            "avatar" to mutableMapOf<String, Any?>("url" to null)),
        "sent_at" to Date(10), "edited_at" to Date(10), "deleted" to false, "edited" to false, "version" to 2, "uuid" to "u4",
    )

    @Test
    fun aTextMessageReadsBackFromTheMetadataItSends() {
        val sent = TextWorkboxChatMessage("hi", -1, 7, null, "Ann", Status.Unsent, Date(1), Date(1), false, false, 2, "u1")
        // The local message is Unsent and has no sender, yet the one read back is SentSuccessfully
        // with sender id 3, so these values come from the server map, not from the metadata.
        val read = WorkboxMessagesSerializer.deserialize(serverMessage("Text", sent.metadata)) as TextWorkboxChatMessage
        assertEquals("hi", read.content)
        assertEquals(Status.SentSuccessfully to 3, read.status to read.sender?.id)
    }

    @Test
    fun systemMessagesKeepTheirSubtypeAndGuestInvitesTheirAction() {
        // The shared system fields are written without braces, so each test wraps them with its
        // own type and extra keys.
        val data = """"action_subject_participant_id":5,"action_subject_participant_name":"Bo","action_time":60,"duration":0"""
        val closed = WorkboxMessagesSerializer.deserialize(serverMessage("System",
            """{"system_message_type":"WorkboxClosed",$data}""")) as SystemWorkboxChatMessage
        assertEquals(SystemWorkboxMessageSubtype.WorkboxClosed to "Bo", closed.subtype to closed.systemMessageData.participantName)

        val invite = WorkboxMessagesSerializer.deserialize(serverMessage("System",
            """{"system_message_type":"GuestAdded","action":"join_session","invite_type":"email",$data}"""))
        assertTrue(invite is GuestAddedWorkboxChatMessage)
        assertEquals("join_session" to "email", (invite as GuestAddedWorkboxChatMessage).action to invite.inviteType)
    }
}
