/*
 * Factory that builds a TicketTaskHandler bound to one ticket, an optional chat room and its task
 * list.
 */
package com.talsatra.common.help_lightning

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask

interface TicketTaskHandlerProvider {
    fun createTicketTaskHandler(ticketId: Int, chatRoomId: String?, ticketTasks: List<TicketTask>): TicketTaskHandler
}
