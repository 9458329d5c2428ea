/*
 * Holds one page of listed items together with a nullable `after` cursor value.
 */
package com.renvevex.lime.workbox.data

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import timber.log.Timber
import java.util.Date
import java.util.HashMap

object ProceduresSerializer {
    fun deserialize(data: Array<Any>, workboxId: Int): List<TicketTask> {
        val procedures = mutableListOf<TicketTask>()
        data.forEach {
            // A LinkedHashMap also passes this check because it extends HashMap, but other Map
            // types are skipped, so the result can be shorter than the input.
            if (it is HashMap<*, *>) {
                procedures.add(deserializeProcedure(it, workboxId))
            } else {
                Timber.e("Invalid entity in procedures list: %s", it)
            }
        }
        return procedures
    }

    private fun deserializeProcedure(data: HashMap<*, *>, workboxId: Int): TicketTask {
        val procedureId = data["procedureId"] as Int
        val procedureVersion = data["version"] as Int
        val isSavedOffline = data["offline"] as Boolean

        val valuesUrl = data["valuesUrl"] as String
        val started = data["started"] as Date

        val id = data["id"] as Int

        // valueOf throws IllegalArgumentException unless the string exactly matches a
        // ProcedureState constant name.
        val state: ProcedureState = ProcedureState.valueOf(data["state"] as String)
        val localTaskId = data["task_uuid"] as String
        val creationDate = (data["attached_time"] as Date).time

        val procedureUrl = data["url"] as String

        // Missing optional dates are reported as time 0
        val lastSyncTime: Date = data["last_sync_time"] as Date?
            ?: Date().apply { time = 0 }

        val stateUpdateTime: Date = data["state_update_time"] as Date?
            ?: Date().apply { time = 0 }

        val ended: Date = data["ended"] as Date? ?: Date().apply { time = 0 }
        val userId = data["ownerId"] as Int
        // Every date is passed on as epoch milliseconds through Date.time, so an absent optional
        // date arrives here as 0L.
        return TicketTask(
            workboxId,
            procedureId,
            procedureVersion,
            procedureUrl,
            valuesUrl,
            state,
            emptyList(),
            localTaskId,
            "",
            started.time,
            ended.time,
            "",
            emptyList(),
            lastSyncTime.time,
            stateUpdateTime.time,
            isSavedOffline,
            creationDate,
            false,
            "",
            id,
            userId
        )
    }
}
