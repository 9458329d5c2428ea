/*
 * Declares the workbox data operations: reads of local storage through flows, and suspend calls
 * that sync or change workboxes and return the resulting Workbox. Local reads come in two forms: a
 * Flow that keeps emitting, and a suspend function that returns once. Most write calls take a
 * workbox id and return the updated Workbox, so callers can use the result without reading the
 * store again.
 */
package com.renvevex.lime.workbox

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionAuth
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.workbox.data.ItemsListPage
import com.renvevex.lime.workbox.data.WorkboxCallInfo
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface WorkboxRepository {

    // Local Sync
    fun getActiveWorkboxes(): Flow<List<Workbox>>
    suspend fun saveWorkboxes(workboxes: List<Workbox>, workspaceId: Int)
    /**
     * A StateFlow always holds a current value, so a new collector gets the latest map at once
     * instead of waiting for an update.
     */
    fun getWorkspacesWorkboxesInfo(): StateFlow<Map<Int, WorkboxesInfo>>
    /**
     * Null when none of the ids is a synced local workbox.
     */
    suspend fun getOldestSyncedWorkboxFromList(ids: List<Int>): Workbox?
    fun clearLocalData()
    suspend fun updateLocalUnreadMessagesCount(workboxId: Int, unreadMessagesCount: Int)
    fun getUnreadMessageCount(): Flow<Int>
    suspend fun updateWorkboxProceduresCount(workboxId: Int, proceduresCount: Int)


    /**
     * Pages through workboxes using a size limit and an untyped after value, and returns an
     * ItemsListPage.
     */
    suspend fun syncWorkboxesPage(limit: Int, after: Any?): ItemsListPage
    suspend fun syncWorkboxById(workboxId: Int): Workbox
    suspend fun syncWorkboxByToken(workboxToken: String): Workbox
    suspend fun syncWorkboxByCallId(callId: String): WorkboxCallInfo
    fun getHistoryWorkboxes(): Flow<List<Workbox>>
    /**
     * The participants argument defaults to an empty array, so a workbox can be created from a
     * title alone.
     */
    suspend fun createWorkbox(title: String, participants: IntArray = intArrayOf()): Workbox
    suspend fun workboxCreateSession(workboxId: Int): GaldrSession
    suspend fun setWorkboxTitle(workboxId: Int, title: String): Workbox
    /**
     * Observes one local workbox as a Flow of a nullable Workbox; getLocalWorkboxById is the
     * one-shot suspend read.
     */
    fun queryLocalWorkboxById(id: Int): Flow<Workbox?>
    suspend fun getLocalWorkboxById(id: Int): Workbox?
    suspend fun getWorkboxActiveCall(workboxId: Int): SessionAuth
    suspend fun closeWorkbox(workboxId: Int): Workbox
    suspend fun reopenWorkbox(workboxId: Int): Workbox
    suspend fun updateLastReadMessageId(workboxId: Int, userId: Int, messageId: Int)
    suspend fun getWorkboxFromInviteLink(link: String): Workbox
    suspend fun updateLastActiveTime(workboxId: Int, lastActiveTime: Date)
    suspend fun updateCustomFields(
        workboxId: Int, fields: List<BaseCustomFieldValue<*>>
    ): Workbox
    fun getWorkboxParticipants(workboxId: Int): Flow<List<Participant>>
    suspend fun removeWorkboxParticipant(workboxId: Int, participantId: Int): Workbox
    suspend fun addWorkboxParticipant(workboxId: Int, participantId: Int): Workbox

    suspend fun getWorkboxesInfo(workspaceId: Int, userToken: String): WorkboxesInfo
    fun getWorkboxGuests(workboxId: Int): Flow<List<Guest>>
    /**
     * Guests are removed by guestToken rather than by the Int id used for participants.
     */
    suspend fun removeWorkboxGuest(
        workboxId: Int,
        guestToken: String
    ): Workbox
    suspend fun resendWorkboxGuestInvite(workboxId: Int, guestToken: String, action: String): Workbox

    /**
     * Identifies the new task by taskUuid, which updateProcedureState also takes along with a
     * taskId.
     */
    suspend fun addProcedureToWorkbox(
        workboxId: Int,
        procedureId: Int,
        procedureVersion: Int,
        state: String,
        taskUuid: String,
        valuesUrl: String,
        actionTime: Long,
        saveOffline: Boolean,
        ownerId: Int
    ): Workbox
    suspend fun updateProcedureState(
        workboxId: Int,
        taskUuid: String,
        taskId: Int,
        state: String,
        actionTime: Long
    ): Workbox
    suspend fun inviteWorkboxGuest(workboxId: Int, guestInfo: WorkboxGuestInviteInfo): Workbox
}
