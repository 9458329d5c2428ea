package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Guest
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.Workbox
import kotlinx.coroutines.flow.Flow
import java.util.Date

/**
 * Workbox local datasource API.
 */
interface WorkboxLocalDataSource {

    /**
     * Insert a workbox into storage
     */
    suspend fun insertWorkbox(workbox: Workbox)

    /**
     * Insert a list of workboxes into storage
     */
    suspend fun insertWorkboxes(workboxes: List<Workbox>, workspaceId: Int)

    /** Clears all locally stored workbox data */
    suspend fun clearData()

    /** Get the count of unread messages */
    fun getUnreadMessageCount(): Flow<Int>

    /** Update the last active time for a workbox */
    suspend fun updateLastActiveTime(workboxId: Int, lastActiveTime: Date)

    /** Update the last-read message ID for a workbox by a user */
    suspend fun updateLastReadMessageId(workboxId: Int, userId: Int, lastReadMessageId: Int)

    /** Update the unread messages count for a workbox */
    suspend fun updateWorkboxUnreadMessagesCount(workboxId: Int, unreadMessagesCount: Int)

    /**
     * Stores the procedures count for the workbox with [workboxId].
     */
    suspend fun updateWorkboxProceduresCount(workboxId: Int, proceduresCount: Int)

    /** Deletes a workbox from the local storage, using workbox ID */
    suspend fun deleteWorkboxById(workboxId: Int)

    /** Queries (and returns as a flow) a workbox from persistent storage,
     * using workbox ID. */
    fun queryWorkboxById(workboxId: Int): Flow<Workbox?>

    /**
     * Fetch a workbox from persistent storage, using workbox ID, and return as a result
     * */
    suspend fun getWorkboxById(workboxId: Int): Workbox?

    /**
     * Queries the active [Workbox]es
     */
    fun getActiveWorkboxes(): Flow<List<Workbox>>

    /**
     * Queries the history (closed) [Workbox]es
     */
    fun getHistoryWorkboxes(): Flow<List<Workbox>>

    /**
     * Queries the participants of a [Workbox]
     */
    fun getWorkboxParticipants(workboxId: Int): Flow<List<Participant>>

    /**
     * Queries only the guests of a [Workbox]
     */
    fun getWorkboxGuests(workboxId: Int): Flow<List<Guest>>

    /**
     * Queries the oldest synced Workbox from the given [ids] list
     */
    suspend fun getOldestSyncedWorkboxFromList(ids: List<Int>): Workbox?
}
