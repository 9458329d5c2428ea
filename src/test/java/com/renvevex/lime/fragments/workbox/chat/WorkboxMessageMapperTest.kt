/*
 * Runs WorkboxMessageMapper over four text messages, using a repository proxy that answers null to
 * every call. It checks the rows the mapper builds: where day separators and the unread line fall,
 * which messages show an avatar, and which are flagged as failed or being edited.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.fragments.workbox.chat.model.DateWorkboxChatMessage
import com.renvevex.lime.fragments.workbox.chat.model.UnreadMessagesLine
import com.renvevex.lime.fragments.workbox.chat.model.WorkboxMessageMapper
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Status
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import java.lang.reflect.Proxy
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class WorkboxMessageMapperTest {
    // A repository that knows no workbox: every call answers null.
    private val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WorkboxRepository::class.java)) { _, _, _ -> null } as WorkboxRepository

    /**
     * Each message's content and uuid come from its id; all belong to workbox 7.
     */
    private fun text(id: Int, sender: String, time: Long, status: Status = Status.SentSuccessfully) =
        TextWorkboxChatMessage("m$id", id, 7, null, sender, status, Date(time), Date(time), false, false, 2, "u$id")

    @Test
    fun rowsGetDaySeparatorsAnUnreadLineAndAvatarsWhereARunStarts() = runBlocking {
        val day = 24L * 3600 * 1000
        // Messages 1 to 3 are Ann's, a minute apart on the same day, and message 3 failed; message
        // 4 is Bo's, two days later.
        val messages = listOf(text(1, "Ann", day), text(2, "Ann", day + 60_000), text(3, "Ann", day + 120_000, Status.Failed), text(4, "Bo", 3 * day))
        val rows = WorkboxMessageMapper(repository).map(messages, {}, {}, editMessageId = 4, lastReadMessageId = 2)

        // A separator comes before 1 and again before 4, which falls on another day; the unread
        // line comes right after 2, the last read message.
        assertEquals(listOf("Date", "1", "2", "Unread", "3", "Date", "4"), rows.map {
            when (it.message) { is DateWorkboxChatMessage -> "Date"; is UnreadMessagesLine -> "Unread"; else -> it.message.id.toString() }
        })
        // Ann's 1 shows an avatar and 2 does not; 3 shows one because the unread line breaks Ann's
        // run; Bo's 4 starts a new run.
        assertEquals(listOf(true, false, true, true), rows.filter { it.message is TextWorkboxChatMessage }.map { it.showAvatar })
        // Only the message with the Failed status gets the failed flag.
        assertEquals(listOf(3), rows.filter { it.showErrorFailed }.map { it.message.id })
        // editMessageId 4 marks exactly that row as editing.
        assertEquals(listOf(4), rows.filter { it.isEditing }.map { it.message.id })
    }
}
