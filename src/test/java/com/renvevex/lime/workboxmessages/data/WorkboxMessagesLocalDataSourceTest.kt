/*
 * Stores a text message and an image message for workbox 7 through
 * WorkboxMessagesLocalDataSourceImpl in an in-memory Room database. It reads them back by workbox
 * and by uuid. The text message takes the id handed out by getMessageIdForInsert and carries a
 * ProcedureInfo, while the image message has its own id, 12. The checks cover order, sender,
 * procedure info and the media URL after the round trip.
 */
package com.renvevex.lime.workboxmessages.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.data.database.AppDatabase
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Status
import com.renvevex.lime.workboxmessages.data.entity.ImageWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkboxMessagesLocalDataSourceTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val source = WorkboxMessagesLocalDataSourceImpl(db)
    private val ann = BriefContact(3, "Ann", "ann", Avatar(false, "https://a/ann.png", Date(5)))

    @After
    fun close() = db.close()

    @Test
    fun queuedMessagesAreReadBackWithTheirSenderMediaAndProcedureInfo() = runBlocking {
        // Workbox 7's row is written first because both messages are stored under it.
        db.workboxDao().insertAll(listOf(WorkboxDbEntity(7, 1, Date(1), Date(1), 3, 0, "ASSIGNED", null, 0, null, true)))
        val step = ProcedureInfo("PROCEDURE_ACTION", "TEXT_INPUT", null, "Check", "1", 1, 2, "task", 4, "Pump", 9, 10, "ok", true, 11, false)
        // In an empty database the first id handed out is -1, as the assertion below shows.
        val id = source.getMessageIdForInsert()
        source.insertMessage(TextWorkboxChatMessage("hello", id, 7, ann, "Ann", Status.Unsent, Date(100), Date(100), false, false, 2, "u1", step))
        // The image message goes through insertMessages, so both the single and the list insert
        // paths are covered.
        source.insertMessages(listOf(ImageWorkboxChatMessage("https://s3/p.png", null, "p.png", "image/png", null, null, null,
            false, false, 12, 7, ann, "Ann", Status.SentSuccessfully, Date(200), Date(200), false, false, 2, "u2")))

        val messages = source.getWorkboxMessages(7).first()
        val text = messages[0] as TextWorkboxChatMessage
        // The list reads -1 first and then 12, so the text message is at index 0, which the cast
        // above relies on.
        assertEquals(listOf(-1, 12), messages.map { it.id })
        // The ProcedureInfo is compared as a whole, so each of its fields must survive storage.
        assertEquals("hello" to step, text.content to text.procedureInfo)
        assertEquals("Ann", text.sender?.name)
        assertEquals("https://s3/p.png", (source.getWorkboxMessageByUuid("u2") as ImageWorkboxChatMessage).url)
    }
}
