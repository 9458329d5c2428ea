/*
 * Keeps a local database copy of workboxes and their participants, guests, creators and custom
 * field values, and exposes it as suspend reads and flows. Every insert goes through one routine
 * that sorts out workboxes the current user no longer belongs to, then replaces each workbox's
 * related rows inside a single transaction. Reads turn stored rows back into Workbox objects using
 * custom field definitions held per workspace in CustomFieldsHolder, so those definitions must
 * have been stored by a full insert for mapped workboxes to carry them. Workspace-wide flows
 * follow the client's current workspace id and switch to the new workspace's query whenever it
 * changes.
 */
package com.renvevex.lime.workbox.data

import androidx.lifecycle.asFlow
import com.renvevex.lime.customfields.data.mapper.CustomFieldValueMapper
import com.renvevex.lime.customfields.storage.CustomFieldsHolder
import com.renvevex.lime.data.database.AppDatabase
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.workbox.Guest
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.data.mapper.BriefContactMapper
import com.renvevex.lime.workbox.data.mapper.WorkboxGuestsMapper
import com.renvevex.lime.workbox.data.mapper.WorkboxMapper
import com.renvevex.lime.workbox.data.mapper.WorkboxParticipantMapper
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

class WorkboxLocalDataSourceImpl @Inject constructor(
        private val database: AppDatabase,
        private val client: HLWorkboxClient,
        private val customFieldsHolder: CustomFieldsHolder
) : WorkboxLocalDataSource {

    /**
     * Brief bulk insert on the IO dispatcher: writes brief workbox rows, creators, participants
     * and guests, but leaves stored custom field values and the holder's definitions untouched.
     */
    override suspend fun insertWorkboxes(workboxes: List<Workbox>, workspaceId: Int) {
        withContext(Dispatchers.IO) {
            handleWorkboxesInsert(workboxes, workspaceId, true)
        }
    }

    /**
     * isBrief picks the brief or full entity mapping; only a full insert replaces custom field
     * values and updates the holder.
     */
    private suspend fun handleWorkboxesInsert(workboxes: List<Workbox>, workspaceId: Int, isBrief: Boolean) {
        // Workboxes the current user is neither a guest nor an active participant of are removed locally
        val (workboxesToRemove, workboxesToAdd) = workboxes.partition {
            // Membership is judged only against client.currentUserId, so the same list can split
            // differently for another signed-in user.
            val participant = it.participants.find { it.id == client.currentUserId }
            val guest = it.guests.find { it.id == client.currentUserId }

            // True means the workbox goes to the removal list, the first half of the partition.
            // Example: the user is a participant with removed set and not a guest, so the workbox
            // is removed; were the user also a guest, it would be kept.
            guest == null && (participant == null || participant.removed)
        }

        // All writes share one transaction, so observers of these tables never see a workbox
        // without its participants or guests.
        database.runInTransaction {
            if (isBrief) {
                database.workboxDao().insertBriefAll(workboxesToAdd.map { WorkboxMapper.toBriefDatabaseEntity(it, workspaceId) })
            }
            else {
                database.workboxDao().insertAll(workboxesToAdd.map { WorkboxMapper.toDatabaseEntity(it, workspaceId) })
            }
            // Creators are deduplicated by id, so three workboxes created by the same contact
            // produce one contact row.
            database.briefContactDao().insertAll(workboxesToAdd.map { it.createdBy }.distinctBy { it.id }.map { BriefContactMapper.toDatabaseEntity(it) })
            // Participants are deleted for every incoming workbox, removed ones included, and
            // reinserted only for kept ones, so people dropped since the last sync do not linger
            // and removed workboxes keep no participant rows.
            database.participantsDao().deleteWorkboxesParticipants(workboxes.map { it.id })
            database.participantsDao().insertAll(workboxesToAdd.flatMap { workbox -> workbox.participants.map { WorkboxParticipantMapper.toDatabaseEntity(it, workbox.id) } })
            // Guests are replaced the same way as participants.
            database.guestsDao().deleteWorkboxesGuests(workboxes.map { it.id })
            database.guestsDao().insertAll(workboxesToAdd.flatMap { workbox -> workbox.guests.map { WorkboxGuestsMapper.toDatabaseEntity(it, workbox.id) } })
            if (!isBrief) {
                // Custom field values are replaced per workbox id and stored with the parent type
                // "workbox".
                database.customFieldValuesDao().deleteParentsCustomFieldValues(workboxes.map { it.id })
                database.customFieldValuesDao().insertAll(workboxesToAdd.flatMap { workbox ->
                    workbox.customFieldValues.map { CustomFieldValueMapper.toDatabaseEntity(it, workbox.id, "workbox") }
                })
            }
            // Removed workboxes are deleted last, after their participant and guest rows were
            // already cleared above.
            database.workboxDao().deleteWorkboxesByIds(workboxesToRemove.map { it.id })
        }
        if (!isBrief) {
            // Runs after the transaction; the definitions carried by the first workbox in the list
            // are stored for the whole workspace.
            customFieldsHolder.setCustomFields(workspaceId, workboxes[0].customFields)
        }
    }

    /**
     * Single full insert; the workspace comes from the client's workspaceId rather than from a
     * parameter.
     */
    override suspend fun insertWorkbox(workbox: Workbox) {
        withContext(Dispatchers.IO) {
            handleWorkboxesInsert(listOf(workbox), client.workspaceId, false)
        }
    }

    /**
     * Deletes only the workbox row, without switching to the IO dispatcher.
     */
    override suspend fun deleteWorkboxById(workboxId: Int) {
        database.workboxDao().deleteWorkboxesByIds(listOf(workboxId))
    }

    override fun getActiveWorkboxes(): Flow<List<Workbox>> {
        // The LiveData workspace id becomes a flow, and nothing is emitted until a non-null
        // workspace is set.
        val currentWorkspace = client.currentWorkspaceId.asFlow().filterNotNull()
        // flatMapLatest cancels the previous workspace's query as soon as the id changes, so lists
        // from two workspaces never mix.
        return currentWorkspace.flatMapLatest { workspaceId ->
            database
                .workboxDao()
                .getWorkboxesWithStatus(workspaceId, listOf("ASSIGNED", "REPORTED"))
                .map {
                    it.map {
                        // Definitions are read from the holder on every emission, so a later full
                        // insert changes how rows in the next emission are mapped.
                        WorkboxMapper.fromDatabaseEntity(it, customFieldsHolder.getCustomFields(workspaceId))
                    }
                }
        }
    }

    override fun getHistoryWorkboxes(): Flow<List<Workbox>> {
        val currentWorkspace = client.currentWorkspaceId.asFlow().filterNotNull()
        // Same pipeline as the active list, but only workboxes with status CLOSED.
        return currentWorkspace.flatMapLatest { workspaceId ->
            database
                .workboxDao()
                .getWorkboxesWithStatus(workspaceId, listOf("CLOSED"))
                .map {
                    it.map {
                        WorkboxMapper.fromDatabaseEntity(it, customFieldsHolder.getCustomFields(workspaceId))
                    }
                }
        }
    }

    override suspend fun getWorkboxById(workboxId: Int): Workbox? {
        return withContext(Dispatchers.IO) {
            val workbox = database.workboxDao().getWorkboxById(workboxId)
            if (workbox != null) {
                // Definitions are looked up by the stored row's own workspace, not by the client's
                // current workspace.
                WorkboxMapper.fromDatabaseEntity(workbox, customFieldsHolder.getCustomFields(workbox.workbox.workspaceId))
            }
            else {
                null
            }
        }
    }

    override fun queryWorkboxById(workboxId: Int): Flow<Workbox?> {
        return database.workboxDao().queryWorkboxById(workboxId).map {
            if (it != null) {
                // Emits null while the workbox is absent, so collectors also see a deletion.
                WorkboxMapper.fromDatabaseEntity(it, customFieldsHolder.getCustomFields(it.workbox.workspaceId))
            }
            else {
                null
            }
        }
    }

    override fun getWorkboxParticipants(workboxId: Int): Flow<List<Participant>> {
        return database.participantsDao().getWorkboxParticipants(workboxId).map { participants -> participants.map { WorkboxParticipantMapper.fromDatabaseEntity(it) } }
    }

    override fun getWorkboxGuests(workboxId: Int): Flow<List<Guest>> {
        return database.guestsDao().getWorkboxGuests(workboxId).map { guests -> guests.map { WorkboxGuestsMapper.fromDatabaseEntity(it) } }
    }

    override fun getUnreadMessageCount(): Flow<Int> {
        val currentWorkspace = client.currentWorkspaceId.asFlow().filterNotNull()
        // Counts only ASSIGNED and REPORTED workboxes, matching the active list's statuses.
        return currentWorkspace.flatMapLatest { workspaceId ->
            database.workboxDao().getUnreadMessageCount(workspaceId, listOf("ASSIGNED", "REPORTED"))
        }
    }

    override suspend fun updateWorkboxProceduresCount(workboxId: Int, proceduresCount: Int) {
        withContext(Dispatchers.IO) {
            database.workboxDao().updateWorkboxProceduresCount(workboxId, proceduresCount)
        }
    }

    override suspend fun updateWorkboxUnreadMessagesCount(workboxId: Int, unreadMessagesCount: Int) {
        withContext(Dispatchers.IO) {
            database.workboxDao().updateWorkboxUnreadMessagesCount(workboxId, unreadMessagesCount)
        }
    }

    override suspend fun getOldestSyncedWorkboxFromList(ids: List<Int>): Workbox? {
        return withContext(Dispatchers.IO) {
            // Which workbox counts as oldest synced is decided by the DAO query; null when none of
            // the ids match.
            val oldestSyncedWorkbox = database.workboxDao().getOldestSyncedWorkboxFromList(ids)
            if (oldestSyncedWorkbox != null) {
                return@withContext WorkboxMapper.fromDatabaseEntity(oldestSyncedWorkbox, customFieldsHolder.getCustomFields(oldestSyncedWorkbox.workbox.workspaceId))
            }
            return@withContext null
        }
    }

    override suspend fun updateLastActiveTime(workboxId: Int, lastActiveTime: Date) {
        database.workboxDao().updateLastActiveTime(workboxId, lastActiveTime)
    }

    override suspend fun clearData() {
        withContext(Dispatchers.IO) {
            // Wipes every table in the database, not only those of workboxes.
            database.clearAllTables()
        }
    }

    override suspend fun updateLastReadMessageId(workboxId: Int, userId: Int, lastReadMessageId: Int) {
        withContext(Dispatchers.IO) {
            // Does nothing when the workbox is not stored locally or the given user is neither
            // participant nor guest.
            val workbox = getWorkboxById(workboxId)
            if (workbox != null) {
                val participant = workbox.participants.find { it.id == userId }
                val guest = workbox.guests.find { it.id == userId }
                // Participants are checked first, so a user listed both as participant and as
                // guest has only the participant row updated.
                if (participant != null) {
                    database.participantsDao().updateLastReadMessageId(workboxId, participant.id, lastReadMessageId)
                }
                else if (guest != null) {
                    database.guestsDao().updateLastReadMessageId(workboxId, guest.id, lastReadMessageId)
                }
            }
        }
    }
}
