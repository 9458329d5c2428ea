/*
 * Holds a success flag and optional task list, and looks up task UUIDs by procedure id.
 */
package com.talsatra.baseclient.utils.ticket_task

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask

class ForwardProceduresResult (
    val success : Boolean ,
    val tasks : List<TicketTask>? = null
)  {
    fun getTaskUidForProcedure (procedureId : Int) : String? {
        // first throws if no task matches; null is returned only when tasks itself is null.
        return tasks?.first { it.procedureId == procedureId }?.taskUuid
    }
}
