/*
 * Runs the Room DAOs against a fresh in-memory AppDatabase per test. It covers workbox queries
 * joined with their creator contact, the unread-count sum, a brief insert followed by a column
 * update, media rows attached to a chat message, and deletion of a workbox together with its
 * messages.
 */
package com.renvevex.lime.data.database

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.data.database.entities.briefContact.BriefContactDbEntity
import com.renvevex.lime.data.database.entities.message.WorkboxChatMessageDbEntity
import com.renvevex.lime.data.database.entities.message.media.MediaChatMessageDataDbEntity
import com.renvevex.lime.data.database.entities.workbox.BriefWorkboxDbEntity
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseDaoTest {
    /**
     * Main-thread queries are allowed because the tests call the DAOs directly; the database is
     * closed after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * Every workbox built here belongs to workspace 7 and is created by contact 3, which the tests
     * insert as Ann.
     */
    private fun workbox(id: Int, status: String, unread: Int) =
        WorkboxDbEntity(id, 7, Date(1000), Date(500), 3, unread, status, null, 0, "t$id", true)

    @Test
    fun workboxListsFilterByWorkspaceAndStatusAndSumTheirUnreadCounts() = runBlocking {
        db.briefContactDao().insert(BriefContactDbEntity(3, "Ann", "ann", false, null, null, null))
        db.workboxDao().insertAll(listOf(workbox(1, "ASSIGNED", 2), workbox(2, "CLOSED", 5)))

        // Only workbox 1 matches ASSIGNED or REPORTED; workbox 2, which is CLOSED, is filtered
        // out.
        val active = db.workboxDao().getWorkboxesWithStatus(7, listOf("ASSIGNED", "REPORTED")).first()
        assertEquals(listOf(1 to "Ann"), active.map { it.workboxEntity.workboxId to it.creator.name })
        // The sum covers both statuses, 2 + 5 = 7; a workspace with no rows sums to 0, not null.
        assertEquals(7, db.workboxDao().getUnreadMessageCount(7, listOf("ASSIGNED", "CLOSED")).first())
        assertEquals(0, db.workboxDao().getUnreadMessageCount(8, listOf("ASSIGNED")).first())
    }

    @Test
    fun briefInsertKeepsOtherColumnsAndDeletingAWorkboxDropsItsMessages() {
        db.briefContactDao().insertAll(listOf(BriefContactDbEntity(3, "Ann", "ann", false, null, null, null)))
        // The brief insert leaves proceduresCount for updateWorkboxProceduresCount to set to 6.
        db.workboxDao().insertBriefAll(listOf(BriefWorkboxDbEntity(1, 7, Date(1), Date(1), 3, 0, "ASSIGNED", null, null, false)))
        db.workboxDao().updateWorkboxProceduresCount(1, 6)
        assertEquals(6, db.workboxDao().getWorkboxById(1)!!.workboxEntity.proceduresCount)

        db.workboxChatMessagesDao().insertAll(listOf(WorkboxChatMessageDbEntity(5, "", 1, 3, "Ann", "IMAGE", "SENT", Date(1), Date(1), false, false, 1, "u1", true)))
        db.mediaChatMessageDataDao().insert(MediaChatMessageDataDbEntity(1, "u1", "a", null, "f.png", "image/png", null, null, null, false, false))
        // A second media row for the same message uuid does not replace the first, so url stays a.
        db.mediaChatMessageDataDao().insert(MediaChatMessageDataDbEntity(1, "u1", "b", null, "f.png", "image/png", null, null, null, false, false))
        db.mediaChatMessageDataDao().updateUrlCopied("u1", true)
        val media = db.workboxChatMessagesDao().getMessageByUuid("u1")!!.mediaData!!
        assertEquals("a" to true, media.url to media.isUrlCopied)

        db.workboxDao().deleteWorkboxesByIds(listOf(1))
        // Deleting the workbox also removes its chat message.
        assertNull(db.workboxChatMessagesDao().getMessageByUuid("u1"))
    }
}
