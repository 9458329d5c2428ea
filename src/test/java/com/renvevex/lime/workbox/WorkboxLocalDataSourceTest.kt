/*
 * Exercises WorkboxLocalDataSourceImpl against an in-memory Room database. The tests store
 * workboxes from a list sync and from a single write, read them back with participants, guests and
 * custom fields, and update a last-read message id. A reflective proxy stands in for
 * HLWorkboxClient and answers only the current user id, 3, and the workspace id, 5; every other
 * method returns null. The workbox helper builds a workbox with user 3 as its only participant, a
 * flag for whether that participant was removed, and one text custom field with id 11 that
 * optional values can refer to.
 */
package com.renvevex.lime.workbox

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.customfields.data.TextCustomField
import com.renvevex.lime.customfields.data.value.TextCustomFieldValue
import com.renvevex.lime.customfields.storage.CustomFieldsHolderImpl
import com.renvevex.lime.data.database.AppDatabase
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.workbox.data.WorkboxLocalDataSourceImpl
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSourceImpl
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import java.lang.reflect.Proxy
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
class WorkboxLocalDataSourceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Main-thread queries are allowed because the tests call the source from runBlocking on the
     * test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    // The signed-in user is 3, in workspace 5.
    private val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLWorkboxClient::class.java)) { _, method, _ ->
        when (method.name) { "getCurrentUserId" -> 3; "getWorkspaceId" -> 5; else -> null }
    } as HLWorkboxClient
    private val source = WorkboxLocalDataSourceImpl(db, client, CustomFieldsHolderImpl(context))
    private val ann = BriefContact(9, "Ann", "ann", Avatar(false, "", Date(1)))

    @After
    fun close() = db.close()

    /**
     * Built with no values, the custom field is defined but unset, which lets a test add a value
     * on a later write.
     */
    private fun workbox(id: Int, meRemoved: Boolean, values: List<TextCustomFieldValue> = emptyList()) = Workbox(
        id, null, Date(2000), Date(1000), ann, 1, Status.ASSIGNED,
        listOf(Participant(3, "Me", false, meRemoved, true, Avatar(false, "", Date(1)), 40)), null, "Pump $id",
        listOf(TextCustomField("", 11, "Serial", null, true, false, "serial", 1, null, 2, "workbox")), values, 0, emptyList(), emptyList())

    @Test
    fun workboxesTheUserIsInAreStoredAndReadBackTheOthersDropped() = runBlocking {
        // Workbox 2 lists user 3 as removed, so it is not stored, and reading it back gives null.
        source.insertWorkboxes(listOf(workbox(1, meRemoved = false), workbox(2, meRemoved = true)), 5)
        val stored = source.getWorkboxById(1)!!
        assertEquals("Pump 1" to "Ann", stored.title to stored.createdBy.name)
        // The participant's last read message, 40, survives the round trip.
        assertEquals(listOf(40), stored.participants.map { it.lastReadMessage })
        assertNull(source.getWorkboxById(2))

        // Storing the same id again through insertWorkbox adds the value SN-7 for field 11; the
        // reread carries both the value and the field definition named Serial.
        source.insertWorkbox(workbox(1, meRemoved = false, values = listOf(TextCustomFieldValue("SN-7", 11))))
        val full = source.getWorkboxById(1)!!
        assertEquals(listOf("SN-7"), full.customFieldValues.map { it.value })
        assertEquals(listOf("Serial"), full.customFields.map { it.name })
    }

    @Test
    fun storingAWorkboxAgainKeepsItsMessagesAndProceduresCount() = runBlocking {
        val messages = WorkboxMessagesLocalDataSourceImpl(db)
        // proceduresCount 2 is set only by this first write; the later writes pass a workbox built
        // without that copy.
        source.insertWorkbox(workbox(1, meRemoved = false).copy(proceduresCount = 2))
        messages.insertMessages(listOf(TextWorkboxChatMessage("Valve replaced", 5001, 1, ann, "Ann",
            BaseWorkboxChatMessage.Status.SentSuccessfully, Date(100), Date(100), false, false, 2, "u1", null)))

        // the list sync (brief) and a workbox fetch or saved title (full) write the row again
        source.insertWorkboxes(listOf(workbox(1, meRemoved = false)), 5)
        // The count is still 2 after the list write, so that write keeps the stored count and does
        // not take the new workbox's value.
        assertEquals(2, source.getWorkboxById(1)!!.proceduresCount)
        source.insertWorkbox(workbox(1, meRemoved = false))
        // The full write must not remove message 5001, which was stored for workbox 1 in between.
        assertEquals(listOf("Valve replaced"), messages.getWorkboxMessages(1).first().map { it.content })
    }

    @Test
    fun aGuestsLastReadMessageIsUpdated() = runBlocking {
        val me = Guest(3, "g3", "Me", true, 0, Avatar(false, "", Date(1)), 40)
        // User 3 is here only as a guest, with no participants; after the update for workbox 1 and
        // user 3, the guest's last read message moves from 40 to 55.
        source.insertWorkboxes(listOf(workbox(1, meRemoved = false).copy(participants = emptyList(), guests = listOf(me))), 5)
        source.updateLastReadMessageId(1, 3, 55)
        assertEquals(listOf(55), source.getWorkboxById(1)!!.guests.map { it.lastReadMessage })
    }
}
