/*
 * Repository for workboxes that combines the server API, the local store, WorkManager and an
 * in-memory holder of per-workspace workbox info. Most mutating calls work server first: they call
 * the network source, write the returned workbox into the local store, and return that same
 * object. Methods that return a Flow read from the local store, so they update when the synced
 * rows change. Syncing by id also checks whether a procedure is being forwarded to that workbox,
 * and keeps the local procedures count while that work runs. Workbox info is held in memory and
 * exposed as a StateFlow keyed by workspace id.
 */
package com.renvevex.lime.workbox

import androidx.lifecycle.asFlow
import androidx.work.WorkManager

import com.talsatra.common.job.logic.SyncTicketTaskWithS3Job
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionAuth
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.authentication.WorkboxTokenStore
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.workbox.data.ItemsListPage
import com.renvevex.lime.workbox.data.WorkboxCallInfo
import com.renvevex.lime.workbox.data.WorkboxLocalDataSource
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSource
import com.renvevex.lime.workbox.data.WorkboxesInfoLocalDataSource
import com.renvevex.lime.workbox.util.isAlive
import com.renvevex.lime.workbox.util.WorkboxSettingsHolder
import com.renvevex.lime.workbox.worker.procedures.ForwardProcedureToWorkboxWorker

import java.util.Date

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Of the constructor dependencies, externalScope and ioDispatcher are used only by clearLocalData.
 */
class WorkboxRepositoryImpl @Inject constructor(
    private val networkDataSource: WorkboxNetworkDataSource,
    internal val localDataSource: WorkboxLocalDataSource,
    private val workManager: WorkManager,
    internal val workboxSettingsHolder: WorkboxSettingsHolder,
    private val externalScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher
) : WorkboxRepository {
    /**
     * Built here rather than injected, so the cached workbox info belongs to this repository
     * instance and lasts only as long as it does.
     */
    private val workboxesInfoLocalDataSource = WorkboxesInfoLocalDataSource()

    /**
     * Returns the server page as is and stores nothing; persisting it is left to the caller, for
     * example through saveWorkboxes. The after cursor is passed through unchanged.
     */
    override suspend fun syncWorkboxesPage(
        limit: Int,
        after: Any?
    ): ItemsListPage {
        return networkDataSource.getWorkboxListPaginated(limit, after)
    }

    override suspend fun getLocalWorkboxById(id: Int): Workbox? {
        return localDataSource.getWorkboxById(id)
    }

    override fun queryLocalWorkboxById(id: Int): Flow<Workbox?> {
        return localDataSource.queryWorkboxById(id)
    }

    override fun getWorkboxParticipants(workboxId: Int): Flow<List<Participant>> {
        return localDataSource.getWorkboxParticipants(workboxId)
    }

    override fun getWorkboxGuests(workboxId: Int): Flow<List<Guest>> {
        return localDataSource.getWorkboxGuests(workboxId)
    }

    override suspend fun saveWorkboxes(
        workboxes: List<Workbox>,
        workspaceId: Int
    ) {
        localDataSource.insertWorkboxes(workboxes, workspaceId)
    }

    override suspend fun createWorkbox(
        title: String,
        participants: IntArray
    ): Workbox {
        // Server call first: if it throws, the insert is never reached and the local store is left
        // unchanged.
        val workbox =
            networkDataSource.createWorkbox(participants, title)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    override suspend fun syncWorkboxById(workboxId: Int): Workbox {
        // Declared var because it may be replaced below by a copy with the local procedures count.
        var downloadedWorkbox: Workbox
        try {
            downloadedWorkbox =
                networkDataSource.getWorkboxById(workboxId)
        } catch (e: BallyhooException) {
            Timber.e(e, "Failed to sync workbox by id")
            // Only a not-found error deletes the local copy; other server errors leave the stored
            // row as it was. In both cases the exception is rethrown, so the caller still sees the
            // failure.
            if (BallyhooExceptionDB.isWorkboxNotFoundException(e))
                localDataSource.deleteWorkboxById(workboxId)
            throw e
        }

        // While a procedure is being forwarded to this workbox, keep the locally stored procedures count
        val forwardStateWorkInfoLiveData =
            workManager
                .getWorkInfosByTagLiveData(ForwardProcedureToWorkboxWorker.getTag(workboxId))
        // Takes the first list the WorkManager LiveData emits for this workbox's forwarding tag.
        // Only the first WorkInfo's state is checked below, so any other works under the same tag
        // are ignored.
        val forwardStateWorks = forwardStateWorkInfoLiveData.asFlow().firstOrNull()
        if (forwardStateWorks != null && forwardStateWorks.isNotEmpty() && forwardStateWorks[0].state.isAlive()) {
            Timber.d("Syncing a workbox from server while forwarding procedure is running")
            val procedureCountWorkbox = localDataSource.getWorkboxById(workboxId)
            // Example: the local row holds 5 procedures, the server returns 4 and forwarding is
            // alive, so 5 is kept. If there is no local row, the server's 4 is used.
            downloadedWorkbox = downloadedWorkbox.copy(
                proceduresCount = procedureCountWorkbox?.proceduresCount
                    ?: downloadedWorkbox.proceduresCount
            )
        }

        // Runs after the count adjustment, so the stored row and the returned workbox carry the
        // same count.
        onWorkboxDownloaded(downloadedWorkbox)
        return downloadedWorkbox
    }

    /**
     * Shared by sync by id, sync by token and the invite-link path. It stores the workbox first,
     * then schedules one sync job per procedure. The other mutating calls only insert and schedule
     * no jobs.
     */
    private suspend fun onWorkboxDownloaded(workbox: Workbox) {
        localDataSource.insertWorkbox(workbox)
        workbox.procedures.forEach { SyncTicketTaskWithS3Job.scheduleJob(it) }
    }

    override suspend fun syncWorkboxByToken(workboxToken: String): Workbox {
        val downloadedWorkbox =
            networkDataSource.getWorkboxByToken(workboxToken)
        onWorkboxDownloaded(downloadedWorkbox)
        return downloadedWorkbox
    }

    /**
     * Only the inner workbox is stored, and no procedure jobs are scheduled. The caller gets the
     * whole wrapper with its call info.
     */
    override suspend fun syncWorkboxByCallId(callId: String): WorkboxCallInfo {
        val workboxCallInfo =
            networkDataSource.getWorkboxByCallId(callId)
        val workbox = workboxCallInfo.workbox
        localDataSource.insertWorkbox(workbox)
        return workboxCallInfo
    }

    override suspend fun closeWorkbox(workboxId: Int): Workbox {
        val closedWorkbox = networkDataSource.closeWorkbox(workboxId)
        localDataSource.insertWorkbox(closedWorkbox)
        return closedWorkbox
    }

    /**
     * Network only; nothing is written to the local store.
     */
    override suspend fun workboxCreateSession(workboxId: Int): GaldrSession =
        networkDataSource.workboxCreateSession(workboxId)

    override suspend fun reopenWorkbox(workboxId: Int): Workbox {
        val reopenedWorkbox = networkDataSource.reopenWorkbox(workboxId)
        localDataSource.insertWorkbox(reopenedWorkbox)
        return reopenedWorkbox
    }

    override suspend fun setWorkboxTitle(
        workboxId: Int,
        title: String
    ): Workbox {
        val titledWorkbox =
            networkDataSource.setWorkboxTitle(workboxId, title)
        localDataSource.insertWorkbox(titledWorkbox)
        return titledWorkbox
    }

    override suspend fun removeWorkboxParticipant(
        workboxId: Int,
        participantId: Int
    ): Workbox {
        val workbox = networkDataSource.removeWorkboxParticipant(workboxId, participantId)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    override suspend fun addWorkboxParticipant(
        workboxId: Int,
        participantId: Int
    ): Workbox {
        val workbox = networkDataSource.addWorkboxParticipant(workboxId, participantId)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    override suspend fun updateCustomFields(
        workboxId: Int,
        fields: List<BaseCustomFieldValue<*>>
    ): Workbox {
        val workbox =
            networkDataSource.updateCustomFields(workboxId, fields)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    /**
     * Changes only the local row and sends nothing to the server; a later sync can overwrite it.
     */
    override suspend fun updateWorkboxProceduresCount(
        workboxId: Int,
        proceduresCount: Int
    ) {
        localDataSource.updateWorkboxProceduresCount(workboxId, proceduresCount)
    }

    override suspend fun addProcedureToWorkbox(
        workboxId: Int,
        procedureId: Int,
        procedureVersion: Int,
        state: String,
        taskUuid: String,
        valuesUrl: String,
        actionTime: Long,
        saveOffline: Boolean,
        ownerId: Int
    ): Workbox {
        // Arguments are forwarded in the same order the network source declares them.
        val workbox = networkDataSource.addProcedureToWorkbox(
            workboxId,
            procedureId,
            procedureVersion,
            state,
            taskUuid,
            valuesUrl,
            actionTime,
            saveOffline,
            ownerId
        )
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    /**
     * Unlike the other mutating calls, the returned workbox is not written to the local store
     * here.
     */
    override suspend fun updateProcedureState(
        workboxId: Int,
        taskUuid: String,
        taskId: Int,
        state: String,
        actionTime: Long
    ): Workbox = networkDataSource.updateProcedureState(
        workboxId,
        taskUuid,
        taskId,
        state,
        actionTime
    )

    override fun getActiveWorkboxes(): Flow<List<Workbox>> {
        return localDataSource.getActiveWorkboxes()
    }

    override fun getHistoryWorkboxes(): Flow<List<Workbox>> {
        return localDataSource.getHistoryWorkboxes()
    }

    override fun getUnreadMessageCount(): Flow<Int> {
        return localDataSource.getUnreadMessageCount()
    }

    /**
     * Selection of the oldest synced workbox is done entirely by the local source.
     */
    override suspend fun getOldestSyncedWorkboxFromList(ids: List<Int>): Workbox? {
        return localDataSource.getOldestSyncedWorkboxFromList(ids)
    }

    /**
     * Local-only update, like the procedures count above.
     */
    override suspend fun updateLocalUnreadMessagesCount(
        workboxId: Int,
        unreadMessagesCount: Int
    ) {
        localDataSource.updateWorkboxUnreadMessagesCount(workboxId, unreadMessagesCount)
    }

    override suspend fun updateLastActiveTime(
        workboxId: Int,
        lastActiveTime: Date
    ) {
        localDataSource.updateLastActiveTime(workboxId, lastActiveTime)
    }

    override suspend fun inviteWorkboxGuest(
        workboxId: Int,
        guestInfo: WorkboxGuestInviteInfo
    ): Workbox {
        val workbox = networkDataSource.inviteWorkboxGuest(workboxId, guestInfo)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    override suspend fun removeWorkboxGuest(
        workboxId: Int,
        guestToken: String
    ): Workbox {
        val workbox = networkDataSource.removeWorkboxGuest(workboxId, guestToken)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    override suspend fun resendWorkboxGuestInvite(
        workboxId: Int,
        guestToken: String,
        action: String
    ): Workbox {
        val workbox = networkDataSource.resendWorkboxGuestInvite(workboxId, guestToken, action)
        localDataSource.insertWorkbox(workbox)
        return workbox
    }

    override suspend fun getWorkboxFromInviteLink(link: String): Workbox {
        val workbox = networkDataSource.getWorkboxFromInviteLink(link)
        // The token is stored under the workbox id before the workbox is saved. When the token is
        // null, nothing is stored.
        workbox.token?.let { WorkboxTokenStore.storeToken(workbox.id, it) }
        onWorkboxDownloaded(workbox)
        return workbox
    }

    override suspend fun getWorkboxActiveCall(workboxId: Int): SessionAuth =
        networkDataSource.getWorkboxActiveCall(workboxId)

    /**
     * The request uses only userToken. workspaceId serves only as the key under which the result
     * is cached in memory before it is returned.
     */
    override suspend fun getWorkboxesInfo(
        workspaceId: Int,
        userToken: String
    ): WorkboxesInfo {
        val workboxesInfo = networkDataSource.getWorkboxesInfo(userToken)
        workboxesInfoLocalDataSource.onWorkspaceWorkboxesInfoObtained(
            workspaceId,
            workboxesInfo
        )
        return workboxesInfo
    }

    /**
     * Backed by the in-memory holder, so it starts empty for each repository instance and holds
     * only what getWorkboxesInfo has fetched.
     */
    override fun getWorkspacesWorkboxesInfo(): StateFlow<Map<Int, WorkboxesInfo>> =
        workboxesInfoLocalDataSource.workspacesWorkboxesInfo

    override fun clearLocalData() {
        // Fire-and-forget: the call returns before any clearing happens, and callers cannot wait
        // for it. Running in externalScope keeps the work independent of the caller's coroutine.
        externalScope.launch {
            withContext(ioDispatcher) {
                // Settings are cleared before the local workbox data, one after the other on
                // ioDispatcher.
                workboxSettingsHolder.clear()
                localDataSource.clearData()
            }
        }
    }

    override suspend fun updateLastReadMessageId(
        workboxId: Int,
        userId: Int,
        lastReadMessageId: Int
    ) {
        // Local only; the read marker is keyed by both workbox and user.
        localDataSource.updateLastReadMessageId(workboxId, userId, lastReadMessageId)
    }
}
