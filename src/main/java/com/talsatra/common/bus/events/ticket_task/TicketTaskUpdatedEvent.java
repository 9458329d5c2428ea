/*
 * Bus event carrying the whole updated TicketTask object rather than an id, so subscribers can use
 * it without another lookup.
 */
package com.talsatra.common.bus.events.ticket_task;

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;

public class TicketTaskUpdatedEvent {

    private TicketTask mUpdatedTicketTask;

    public TicketTaskUpdatedEvent(TicketTask updatedTicketTask) {
        mUpdatedTicketTask = updatedTicketTask;
    }

    public TicketTask getUpdatedTicketTask() {
        return mUpdatedTicketTask;
    }
}
