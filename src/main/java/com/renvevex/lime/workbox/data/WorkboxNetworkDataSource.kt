package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionAuth
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxesInfo

/**
 * Workbox network datasource API.
 */

interface WorkboxNetworkDataSource {
    /**
     * Unlike the local source, this result is non-null.
     */
    suspend fun getWorkboxById(workboxId: Int): Workbox

    /* Creates a new workbox */
    suspend fun createWorkbox(participants: IntArray, title: String): Workbox

    /* Adds a new participant (using his ID) to the workbox */
    suspend fun addWorkboxParticipant(workboxId: Int, participantId: Int): Workbox

    /* Removes a participant (using his ID) from the workbox */
    suspend fun removeWorkboxParticipant(workboxId: Int, participantId: Int): Workbox

    /* Invites a new guest to the workbox
     * (by supplying all the fields within the WorkboxGuestInviteInfo object) */
    suspend fun inviteWorkboxGuest(
        workboxId: Int,
        guestInfo: WorkboxGuestInviteInfo
    ): Workbox

    /* Removes a guest from a workbox (using the guest's token) */
    suspend fun removeWorkboxGuest(workboxId: Int, guestToken: String): Workbox

    /* Resends an invitation to a guest */
    suspend fun resendWorkboxGuestInvite(
        workboxId: Int,
        guestToken: String,
        action: String
    ): Workbox

    /* Closes the workbox identified by [workboxId] */
    suspend fun closeWorkbox(workboxId: Int): Workbox

    /* Reopens the workbox identified by [workboxId] */
    suspend fun reopenWorkbox(workboxId: Int): Workbox

    /**
     * Attaches a procedure run, identified by [taskUuid], to the workbox and returns the updated
     * workbox.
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
        ownerId: Int,
    ): Workbox

    /**
     * Updates a procedure identified by both [taskUuid] and [taskId], and returns the updated
     * workbox.
     */
    suspend fun updateProcedureState(
        workboxId: Int,
        taskUuid: String,
        taskId: Int,
        state: String,
        actionTime: Long
    ): Workbox

    suspend fun getWorkboxFromInviteLink(link: String): Workbox

    suspend fun updateCustomFields(
        workboxId: Int,
        fields: List<BaseCustomFieldValue<*>>
    ): Workbox

    /**
     * Fetches at most [limit] workboxes. [after] is nullable and is typed Any, while
     * ItemsListPage.after is a String.
     */
    suspend fun getWorkboxListPaginated(limit: Int, after: Any?): ItemsListPage

    /**
     * Returns the call's workbox together with its autoCreated flag and ownerId.
     */
    suspend fun getWorkboxByCallId(callId: String): WorkboxCallInfo

    suspend fun getWorkboxByToken(workboxToken: String): Workbox

    suspend fun setWorkboxTitle(workboxId: Int, title: String): Workbox

    suspend fun getWorkboxesInfo(userToken: String): WorkboxesInfo

    suspend fun workboxCreateSession(workboxId: Int): GaldrSession

    /**
     * Throws NoActiveCallException when the workbox has no active call.
     */
    suspend fun getWorkboxActiveCall(workboxId: Int): SessionAuth
}
