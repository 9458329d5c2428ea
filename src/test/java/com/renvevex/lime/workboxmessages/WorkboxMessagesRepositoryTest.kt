/*
 * Checks that WorkboxMessagesRepositoryImpl stores a queued text message locally before any
 * sending happens. The network data source and the workbox messages client are reflective proxies
 * built by answering, which maps a method name to a reply; only getCurrentUserAsContact gives a
 * value, and that value becomes the sender. Because the WorkManager's executors are empty, the
 * queued send work never runs and both messages stay Unsent.
 */
package com.renvevex.lime.workboxmessages

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.data.database.AppDatabase
import com.renvevex.lime.data.database.entities.workbox.WorkboxDbEntity
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSourceImpl
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSource
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Status
import java.lang.reflect.Proxy
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkboxMessagesRepositoryTest {
    /**
     * answering is inline with a reified type, so each call site's T supplies the proxy's class
     * loader and interface.
     */
    private inline fun <reified T> answering(crossinline answer: (String) -> Any?) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ -> answer(method.name) } as T

    @Test
    fun aQueuedTextMessageIsStoredUnsentFromTheCurrentUserAndReadBack() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The send work is queued but never run here: its executors drop every task. (Not the process-wide
        // WorkManager, which another test's application may have started.)
        val workManager = WorkManagerImpl(context, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build())
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        // The workbox row is inserted before queueing because the messages below are filed under
        // workbox 7.
        db.workboxDao().insertAll(listOf(WorkboxDbEntity(7, 1, Date(1), Date(1), 3, 0, "ASSIGNED", null, 0, null, true)))
        val me = BriefContact(3, "Ann", "ann", Avatar(false, "", Date(1)))
        val repository = WorkboxMessagesRepositoryImpl(answering<WorkboxMessagesNetworkDataSource> { null },
            WorkboxMessagesLocalDataSourceImpl(db), answering<HLWorkboxMessagesClient> { if (it == "getCurrentUserAsContact") me else null },
            workManager)

        repository.enqueueTextChatMessage("hello", 7)
        repository.enqueueTextChatMessage("again", 7)

        // Both are sent in the same instant or so; local ids count down from -1 in queue order.
        val stored = repository.queryWorkboxMessages(7).first().sortedByDescending { it.id }
        assertEquals(listOf("hello" to -1, "again" to -2), stored.map { it.content to it.id })
        assertEquals(listOf(Status.Unsent, Status.Unsent), stored.map { it.status })
        // The sender is the contact returned by the client proxy.
        assertEquals("Ann", stored[0].sender?.name)
        db.close()
    }
}
