/*
 * Declares the callbacks for working through a ticket's tasks. They cover media value updates,
 * action and step events (finished, redo) and task lifecycle changes: start, pause, resume,
 * finish, cancel with a comment, and delete. Two setters supply the ticket id and chat room id.
 */
package com.talsatra.common.help_lightning

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskMediaAction

interface TicketTaskHandler {
    fun updateTicketTaskActionWithValue(ticketTask: TicketTask, action: TicketTaskMediaAction, newValue: Any?)
    /**
     * previousActionValueTime is passed through as a Long timestamp of the action's earlier value,
     * for implementations that compare or record timing.
     */
    fun onTicketTaskActionTaken(ticketTask: TicketTask, actionStep: TicketTaskStep, action: TicketTaskAction<*>, previousActionValueTime: Long)
    fun onTicketTaskStepFinished(ticketTask: TicketTask, finishedStep: TicketTaskStep)
    fun onTicketTaskStepRedo(ticketTask: TicketTask, redoStep: TicketTaskStep)
    fun finishTask(ticketTask: TicketTask)
    fun startTask(ticketTask: TicketTask)
    fun resumeTask(ticketTask: TicketTask)
    fun pauseTask(ticketTask: TicketTask)
    fun cancelTask(ticketTask: TicketTask, comment: String)

    fun deleteTask(ticketTask: TicketTask)

    fun setTicketId(ticketId: Int)
    fun setChatRoomId(chatRoomId: String)
}
