/*
 * Turns a callback-based workbox client into suspend functions that return parsed workboxes,
 * tickets, sessions and call info. Lookups, creation, listing, invite links and the info summary
 * wrap the client's done/fail chain in suspendCoroutine. Operations on one existing workbox go
 * through WorkboxTokenStore.performNetworkOperation instead. Each such call passes the client, the
 * workbox id, a lambda that issues the request with the value the store supplies, a mapper for the
 * raw result, and an error handler that turns certain HTTP status and error code pairs into domain
 * exceptions. Workbox maps are parsed by WorkboxSerializer together with client.currentUserId,
 * read when the response arrives.
 */
package com.renvevex.lime.workbox.data

import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionAuth
import com.renvevex.libballyhooj.comm.Deserializer
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.authentication.WorkboxTokenStore
import com.renvevex.lime.customfields.data.serialize.CustomFieldValuesSerializer
import com.renvevex.lime.customfields.data.value.BaseCustomFieldValue
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClientBase
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxesInfo
import timber.log.Timber
import java.util.Date
import javax.inject.Inject
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The client is the only dependency. For token-store operations it is cast to HLWorkboxClientBase,
 * so the injected instance must also be of that type, or a ClassCastException is thrown before any
 * request is made.
 */
class WorkboxNetworkDataSourceImpl @Inject constructor(
    internal val client: HLWorkboxClient
) : WorkboxNetworkDataSource {

    /**
     * Suspends until the client's done or fail callback resumes the continuation. limit and after
     * are passed through unchanged, and after may be null.
     */
    override suspend fun getWorkboxListPaginated(limit: Int, after: Any?): ItemsListPage {
        return suspendCoroutine { cont ->
            try {
                // Only exceptions thrown while starting the request are caught here. Errors that
                // arrive later come through fail instead.
                client.getWorkboxListPaginated(limit, after)
                    .done { result -> handleWorkboxListPaginatedDone(result!!, cont) }
                    .fail { cont.resumeWithException(it) }
            } catch (e: Exception) {
                // A synchronous failure resumes the caller with that exception, so the coroutine
                // does not stay suspended.
                cont.resumeWithException(e)
            }
        }
    }

    // "v1" entries are tickets, "v2" entries are workboxes
    private fun handleWorkboxListPaginatedDone(response: Map<String, Any?>, continuation: Continuation<ItemsListPage>) {
        // Parsing runs inside the callback, so any cast or parse error is caught at the bottom and
        // resumed as a failure instead of escaping the callback.
        try {
            Timber.d("Obtained workboxes page")

            // Holds Any because one page mixes Ticket and Workbox objects, kept in server order.
            val workboxes = mutableListOf<Any>()
            // "entries" must be an Array. A list or a missing key throws ClassCastException or
            // NullPointerException, which ends the whole page as a failure.
            for (entity in response["entries"] as Array<*>) {
                // Non-HashMap entries are logged and skipped, so the page still completes and
                // simply holds fewer items.
                if (entity is HashMap<*, *>) {
                    when (entity["version"]) {
                        "v1" -> {
                            // A v1 entry carries its ticket as a JSON string under "data", which
                            // is parsed with the ticket request manager's shared Gson. A
                            // non-string "data" fails the whole page.
                            workboxes.add(RequestManager.getInstance().ticketRequestManager.gson.fromJson(entity["data"] as String, Ticket::class.java))
                        }
                        "v2" -> {
                            // For v2, the whole entry map is handed to the serializer, not just
                            // its "data" field.
                            workboxes.add(WorkboxSerializer.deserialize(entity as Map<String, Any?>, client.currentUserId))
                        }
                        else -> {
                            // Unknown versions are dropped after logging. For example, three
                            // entries with versions v1, v2 and v3 give a two-item page.
                            Timber.e("Unknown version of workbox: %s", entity)
                        }
                    }
                } else {
                    // Non-map entries are treated the same way: logged and skipped, with no effect
                    // on the other entries.
                    Timber.e("Invalid entity in workbox list: %s", entity)
                }
            }

            // A missing "after" key yields null. A non-string value throws and fails the page.
            val lastFetchKey = response["after"] as String?
            continuation.resume(ItemsListPage(workboxes, lastFetchKey))
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }

    /**
     * Server errors pass through unmapped. Unlike the paginated list, the request start is not
     * wrapped in try/catch.
     */
    override suspend fun createWorkbox(participants: IntArray, title: String): Workbox {
        return suspendCoroutine { cont ->
            client.createWorkbox(participants, title)
                .done { result ->
                    Timber.d("Created workbox")
                    // The result is parsed against the current user id as read at callback time.
                    val workbox = WorkboxSerializer.deserialize(result, client.currentUserId)
                    cont.resume(workbox)
                }
                .fail { cont.resumeWithException(it) }
        }
    }

    /**
     * Both the raw result and any error are logged with the id before the continuation resumes.
     */
    override suspend fun getWorkboxById(workboxId: Int): Workbox {
        return suspendCoroutine { cont ->
            client.getWorkboxById(workboxId)
                .done { result ->
                    Timber.d("getWorkboxById(%d) result: %s", workboxId, result)
                    // The Workbox is built the same way as everywhere else in this class, with
                    // WorkboxSerializer and the current user id.
                    val workbox = WorkboxSerializer.deserialize(result, client.currentUserId)
                    cont.resume(workbox)
                }
                .fail { err ->
                    Timber.e("getWorkboxById(%d) error: %s", workboxId, err)
                    cont.resumeWithException(err)
                }
        }
    }

    /**
     * The token is sent to the client directly. This lookup does not go through WorkboxTokenStore.
     */
    override suspend fun getWorkboxByToken(workboxToken: String): Workbox {
        return suspendCoroutine { cont ->
            client.getWorkboxByToken(workboxToken)
                .done { result ->
                    Timber.d("getWorkboxByToken result: %s", result)
                    // The parsed workbox is returned as-is. Failures are logged and rethrown below
                    // without mapping.
                    val workbox = WorkboxSerializer.deserialize(result, client.currentUserId)
                    cont.resume(workbox)
                }
                .fail { err ->
                    Timber.e("getWorkboxByToken error: %s", err)
                    cont.resumeWithException(err)
                }

        }
    }

    /**
     * Returns the workbox together with details of the call identified by callId.
     */
    override suspend fun getWorkboxByCallId(callId: String): WorkboxCallInfo {
        return suspendCoroutine { cont ->
            client.getWorkboxByCallId(callId)
                .done { callData ->
                    Timber.d("Obtained workbox call data for %s: %s", callId, callData)
                    // The response nests two maps, "workbox" and "call". The workbox is
                    // deserialized; the call map gives its "auto_created" flag and "owner_id".
                    val workbox = WorkboxSerializer.deserialize(callData["workbox"] as Map<String, Any?>, client.currentUserId)
                    // The cast needs a "call" map. A missing entry gives null and throws inside
                    // the callback.
                    val call = callData["call"] as Map<String, Any?>
                    // "auto_created" must be a Boolean and "owner_id" an Int. A missing or
                    // differently typed value throws ClassCastException.
                    cont.resume(WorkboxCallInfo(workbox, call["auto_created"] as Boolean, call["owner_id"] as Int))
                }
                .fail { err ->
                    Timber.e("getWorkboxByCallId(%s) error: %s", callId, err)
                    cont.resumeWithException(err)
                }
        }
    }

    /**
     * A 404 is read as "no call running" and becomes NoActiveCallException. Any other error is
     * rethrown unchanged.
     */
    override suspend fun getWorkboxActiveCall(workboxId: Int): SessionAuth {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { token -> client.getWorkboxActiveCall(token) },
            { result -> Deserializer.deserializeSessionAuth(result) },
            { err -> throw if (err.code == 404) NoActiveCallException() else err })
    }


    /**
     * Only status 400 is split by error code. WORKBOX_NOT_EMPTY and CALL_ACTIVE map to their own
     * exceptions, and everything else is rethrown.
     */
    override suspend fun closeWorkbox(workboxId: Int): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.closeWorkbox(it) },
            { result -> WorkboxSerializer.deserialize(result, client.currentUserId) },
            { err ->
                throw when {
                    // Both the status code and the error code must match. A 400 with some other
                    // error code falls through to the original error.
                    err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.WORKBOX_NOT_EMPTY ->
                        WorkboxNotEmptyException()
                    err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.CALL_ACTIVE ->
                        ActiveCallException()
                    else -> err
                }
            }
        )
    }

    /**
     * The mapper is the identity, since the client already returns a GaldrSession.
     */
    override suspend fun workboxCreateSession(workboxId: Int): GaldrSession {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.workboxCreateSession(it) },
            { session -> session },
            { err ->
                throw if (err.code == 409) {
                    // Inside a 409, the error code picks the exception. Two distinct codes both
                    // mean a call is already running.
                    when (err.errorCode) {
                        WorkboxConstants.Chat.ErrorCodes.CALL_ALREADY_STARTED -> CallAlreadyStartedException()
                        WorkboxConstants.Chat.ErrorCodes.WORKBOX_CALL_ALREADY_STARTED -> CallAlreadyStartedException()
                        // CALL_FULL gets its own exception. Any other 409 code becomes a generic
                        // Exception that names the code.
                        WorkboxConstants.Chat.ErrorCodes.CALL_FULL -> WorkboxCallFullException()
                        else -> Exception("Unknown call already started error code: ${err.errorCode}")
                    }
                } else {
                    // Errors with any status other than 409 pass through untouched.
                    err
                }
            }
        )
    }

    /**
     * Only a 400 with NO_SUCH_WORKBOX is translated, into NoSuchWorkboxException.
     */
    override suspend fun reopenWorkbox(workboxId: Int): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.reopenWorkbox(it) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err ->
                throw if (err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.NO_SUCH_WORKBOX) {
                    NoSuchWorkboxException()
                } else {
                    err
                }
            }
        )
    }

    /**
     * The requested title is sent with the workbox value. The updated workbox is returned.
     */
    override suspend fun setWorkboxTitle(workboxId: Int, title: String): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.setWorkboxTitle(it, title) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err ->
                throw if (err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.DEFAULT_TITLE_PROTECTED) {
                    // The exception carries the title from errorData. errorData must be present
                    // and hold a String under "title", or a different exception is thrown instead.
                    DefaultTitleProtectedException(err.errorData!!["title"] as String)
                } else {
                    err
                }
            }
        )
    }

    /**
     * A 409 with PARTICIPANT_ACTIVE_IN_CALL becomes ParticipantActiveInCallException.
     */
    override suspend fun removeWorkboxParticipant(workboxId: Int, participantId: Int): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.removeWorkboxParticipant(it, participantId) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err ->
                throw if (err.code == 409 && err.errorCode == WorkboxConstants.ErrorCodes.PARTICIPANT_ACTIVE_IN_CALL) {
                    ParticipantActiveInCallException()
                } else {
                    err
                }
            }
        )
    }

    /**
     * Here the match is on status 403 with PARTICIPANT_ALREADY_IN_WORKBOX, not on 400 or 409.
     */
    override suspend fun addWorkboxParticipant(workboxId: Int, participantId: Int): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.addWorkboxParticipant(it, participantId) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err ->
                throw if (err.code == 403 && err.errorCode == WorkboxConstants.ErrorCodes.PARTICIPANT_ALREADY_IN_WORKBOX) {
                    ParticipantAlreadyInWorkboxException()
                } else {
                    err
                }
            }
        )
    }

    /**
     * The field values are serialized when the request lambda runs. A 400 with INVALID_DATA
     * becomes InvalidCustomFieldsDataException.
     */
    override suspend fun updateCustomFields(workboxId: Int, fields: List<BaseCustomFieldValue<*>>): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.updateCustomFields(it, CustomFieldValuesSerializer.serialize(fields)) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err ->
                throw if (err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.INVALID_DATA) {
                    InvalidCustomFieldsDataException()
                } else {
                    err
                }
            }
        )
    }

    /**
     * actionTime is milliseconds since the epoch, because it is wrapped in java.util.Date, whose
     * constructor takes milliseconds.
     */
    override suspend fun addProcedureToWorkbox(
        workboxId: Int, procedureId: Int, procedureVersion: Int,
        state: String, taskUuid: String, valuesUrl: String,
        actionTime: Long, saveOffline: Boolean, ownerId: Int
    ): Workbox {
        // The request object takes the store-supplied value first, followed by the remaining
        // parameters in a different order from this method's signature.
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.addProcedureToWorkbox(
                AddProcedureToWorkboxRequest(
                    it, taskUuid, procedureId, procedureVersion,
                    state, valuesUrl, Date(actionTime),
                    saveOffline, ownerId
                )
            ) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err ->
                if (err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.USER_NOT_PART_OF_WORKBOX) {
                    // Two 400 error codes are distinguished here. Any other error, including other
                    // 400s, is rethrown unchanged.
                    throw UserNotPartOfWorkboxException()
                } else if (err.code == 400 && err.errorCode == WorkboxConstants.ErrorCodes.NONEXISTENT_ACTION_CLIENT) {
                    throw NonexistentActionClientSpecifiedException()
                } else {
                    throw err
                }
            }
        )
    }
    /**
     * Sends a new state for the task, identified by both its uuid and its id. Errors are rethrown
     * with no mapping.
     */
    override suspend fun updateProcedureState(
        workboxId: Int, taskUuid: String, taskId: Int,
        state: String, actionTime: Long
    ): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.updateProcedureState(
                UpdateProcedureStateRequest(it, taskUuid, taskId, state, Date(actionTime)))
            },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err -> throw err }
        )
    }

    /**
     * Sends the guest invite object unchanged. Errors are rethrown as they arrive.
     */
    override suspend fun inviteWorkboxGuest(
        workboxId: Int,
        guestInfo: WorkboxGuestInviteInfo
    ): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.inviteWorkboxGuest(it, guestInfo) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err -> throw err }
        )
    }

    /**
     * The guest is identified by guestToken. The updated workbox is returned, and errors are not
     * mapped.
     */
    override suspend fun removeWorkboxGuest(workboxId: Int, guestToken: String): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.removeWorkboxGuest(it, guestToken) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err -> throw err }
        )
    }

    /**
     * action is forwarded to the client as-is, without any check in this class.
     */
    override suspend fun resendWorkboxGuestInvite(
        workboxId: Int,
        guestToken: String,
        action: String
    ): Workbox {
        return WorkboxTokenStore.performNetworkOperation(
            client as HLWorkboxClientBase,
            workboxId,
            { client.resendWorkboxGuestInvite(it, guestToken, action) },
            { WorkboxSerializer.deserialize(it, client.currentUserId) },
            { err -> throw err }
        )
    }
    /**
     * The link is sent directly to the client, with no workbox id or token store involved. Errors
     * pass through unmapped.
     */
    override suspend fun getWorkboxFromInviteLink(link: String): Workbox = suspendCoroutine { cont ->
        client.getWorkboxFromInviteLink(link)
            .done {
                val workbox = WorkboxSerializer.deserialize(it, client.currentUserId)
                cont.resume(workbox)
            }
            .fail { cont.resumeWithException(it) }
    }


    /**
     * The user token is passed straight to the client. The result is parsed with deserializeInfo
     * instead of the single-workbox deserializer.
     */
    override suspend fun getWorkboxesInfo(userToken: String): WorkboxesInfo {
        return suspendCoroutine { cont ->
            client.getWorkboxesInfo(userToken)
                .done { cont.resume(WorkboxSerializer.deserializeInfo(it)) }
                .fail { err -> cont.resumeWithException(err) }
        }
    }
}
