/*
 * Turns calls on the workbox messages client into message objects for one workbox. Every method
 * goes through WorkboxTokenStore.performNetworkOperation with the client, the workbox id and three
 * lambdas. The first lambda makes the client call with the token it is given, the second maps the
 * raw response, and the third handles a failure. Single-message operations rethrow failures to the
 * caller. List and page reads fall back to empty results, and the read marker falls back to false.
 * In the list methods, entries that are not hash maps are logged and skipped.
 */
package com.renvevex.lime.workboxmessages.data

import com.renvevex.lime.authentication.WorkboxTokenStore
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.WorkboxMessagesSerializer
import java.util.ArrayList
import java.util.Date
import javax.inject.Inject
import timber.log.Timber

/**
 * Holds only the injected client and no state of its own, so each call is independent of the
 * others.
 */
class WorkboxMessagesNetworkDataSourceImpl @Inject constructor(
    private val client: HLWorkboxMessagesClient
) : WorkboxMessagesNetworkDataSource {

    /**
     * Sends the message fields one by one, with the type as its enum name and a fixed false flag.
     * The message the server returns is deserialized and handed back, and a failure is rethrown.
     */
    override suspend fun sendWorkboxMessage(
        workboxId: Int,
        message: BaseWorkboxChatMessage
    ): BaseWorkboxChatMessage {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.sendWorkboxMessage(
                    token,
                    message.senderName,
                    message.metadata,
                    message.type.name,
                    message.sentTime,
                    message.version,
                    message.uuid,
                    false
                )
            },
            { response ->
                WorkboxMessagesSerializer.deserialize(response)
            },
            { throw it }
        )
    }

    /**
     * Only the id and metadata go to the server, so changes to any other field of the message are
     * not sent by an edit.
     */
    override suspend fun editWorkboxMessage(
        workboxId: Int,
        message: BaseWorkboxChatMessage
    ): BaseWorkboxChatMessage {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.editWorkboxMessage(
                    token,
                    message.id,
                    message.metadata
                )
            },
            { response ->
                WorkboxMessagesSerializer.deserialize(response)
            },
            { throw it }
        )
    }

    /**
     * The limit goes to the client unchanged. A failure yields an empty list, so the caller cannot
     * tell an error from a workbox with no messages.
     */
    override suspend fun getWorkboxMessageRecentHistory(
        workboxId: Int,
        limit: Int
    ): List<BaseWorkboxChatMessage> {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.getWorkboxMessageRecentHistory(
                    token,
                    limit
                )
            },
            { response ->
                Timber.d("Obtained recent messages")
                val ret = ArrayList<BaseWorkboxChatMessage>()
                for (entity in response) {
                    // The check is for HashMap itself, so a response entry held in any other Map
                    // implementation is logged as invalid instead of parsed.
                    if(entity is HashMap<*, *>){
                        // The try sits around each entry, so one bad entry does not drop the
                        // others. For example, with three entries where the second fails to
                        // deserialize, the result holds two messages.
                        try {
                            // Because of type erasure, the cast checks only that the entry is a
                            // map. The String keys are assumed, not checked.
                            ret.add(WorkboxMessagesSerializer.deserialize(entity as Map<String, Any?>))
                        } catch (e: Exception){
                            Timber.e(e, "Failed to deserialize workbox message")
                        }
                    } else {
                        Timber.e("Invalid entity in messages list: %s", entity)
                    }
                }
                ret
            },
            { emptyList() }
        )
    }

    /**
     * The messageId anchors the page. The direction string is passed through without any check,
     * and the response is parsed the same way as the recent history.
     */
    override suspend fun getWorkboxMessageHistoryByDirection(
        workboxId: Int,
        messageId: Int,
        direction: String,
        limit: Int
    ): List<BaseWorkboxChatMessage> {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.getWorkboxMessageHistoryByDirection(
                    token,
                    messageId,
                    direction,
                    limit
                )
            },
            { response ->
                Timber.d("Obtained workbox messages page")
                val ret = ArrayList<BaseWorkboxChatMessage>()
                for (entity in response) {
                    if(entity is HashMap<*, *>){
                        try {
                            ret.add(WorkboxMessagesSerializer.deserialize(entity as Map<String, Any?>))
                        } catch (e: Exception){
                            Timber.e(e, "Failed to deserialize workbox message")
                        }
                    } else {
                        Timber.e("Invalid entity in messages list: %s", entity)
                    }
                }
                ret
            },
            { emptyList() }
        )
    }

    /**
     * Returns the message the server sends back for the deleted id, and rethrows a failure.
     */
    override suspend fun deleteWorkboxMessage(
        workboxId: Int,
        messageId: Int
    ): BaseWorkboxChatMessage {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.deleteWorkboxMessage(
                    token,
                    messageId
                )
            },
            { response ->
                WorkboxMessagesSerializer.deserialize(response)
            },
            { throw it }
        )
    }

    /**
     * Passes the client's result through unchanged. Since a failure also maps to false, false can
     * mean either a false response or an error.
     */
    override suspend fun setWorkboxLastReadMessage(
        workboxId: Int,
        messageId: Int
    ): Boolean {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.setWorkboxLastReadMessage(
                    token,
                    messageId
                )
            },
            { response ->
                response
            },
            { false }
        )
    }

    /**
     * Unlike the list reads, a failed lookup is rethrown rather than turned into an empty value.
     */
    override suspend fun getWorkboxMessageById(
        workboxId: Int,
        messageId: Int
    ): BaseWorkboxChatMessage {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.getWorkboxMessageById(
                    token,
                    messageId
                )
            },
            { response ->
                WorkboxMessagesSerializer.deserialize(response)
            },
            { throw it }
        )
    }

    /**
     * Asks for messages changed after the given timestamp, up to the limit. Entries are parsed
     * with the same per-entry skipping as the other list methods.
     */
    override suspend fun getWorkboxMessageUpdateSince(
        workboxId: Int,
        timestamp: Date,
        limit: Int
    ): List<BaseWorkboxChatMessage> {
        return WorkboxTokenStore.performNetworkOperation(
            client,
            workboxId,
            { token ->
                client.getWorkboxMessageUpdateSince(token, timestamp, limit)
            },
            { response ->
                Timber.d("Obtained workbox messages page")
                val ret = ArrayList<BaseWorkboxChatMessage>()
                for (entity in response) {
                    if(entity is HashMap<*, *>){
                        try {
                            ret.add(WorkboxMessagesSerializer.deserialize(entity as Map<String, Any?>))
                        } catch (e: Exception){
                            Timber.e(e, "Failed to deserialize workbox message")
                        }
                    } else {
                        Timber.e("Invalid entity in messages list: %s", entity)
                    }
                }
                ret
            },
            { emptyList() }
        )
    }

    /**
     * The response is treated as a map holding an entries array and an after cursor. A failure
     * yields an empty page with a null cursor.
     */
    override suspend fun getWorkboxMessagesPaginated(
        workboxId: Int,
            limit: Int,
            after: Any?,
        ): ItemsListPage {
            return WorkboxTokenStore.performNetworkOperation(
                client,
                workboxId,
                { token ->
                    client.getWorkboxMessagesPaginated(token, limit, after)
                },
                { response ->
                    Timber.d("Obtained workbox messages page")
                    val ret = ArrayList<BaseWorkboxChatMessage>()
                    // The response must hold an Array under "entries". A missing key or a value of
                    // another type makes the cast throw.
                    for (entity in response["entries"] as Array<*>) {
                        if(entity is HashMap<*, *>){
                            // There is no per-entry try here. A deserialization error leaves the
                            // mapping lambda instead of skipping just that entry, unlike the other
                            // list methods.
                            ret.add(WorkboxMessagesSerializer.deserialize(entity as MutableMap<String, Any?>))
                        } else {
                            Timber.e("Invalid entity in workbox list: %s", entity)
                        }
                    }
                    // The cursor is null when "after" is missing or null. A value that is not a
                    // String makes the cast throw.
                    ItemsListPage(ret, response["after"] as String?)
                },
                { ItemsListPage(emptyList(), null) }
            )
    }
}
