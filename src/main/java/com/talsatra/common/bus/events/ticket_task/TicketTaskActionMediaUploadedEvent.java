/*
 * Bus event reporting an uploaded media file. It pairs the task UUID and the TicketTaskAction
 * object with the URL string of the uploaded file. All three values are set once in the
 * constructor and are only read after that.
 */
package com.talsatra.common.bus.events.ticket_task;

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TicketTaskAction;

public class TicketTaskActionMediaUploadedEvent {

    private String mTaskUuid;
    private TicketTaskAction mTicketTaskAction;
    private String mUploadedFileUrl;

    public TicketTaskActionMediaUploadedEvent(String taskUuid, TicketTaskAction ticketTaskAction, String uploadedFileUrl) {
        mTaskUuid = taskUuid;
        // Stores the action object itself rather than an id, so subscribers see the same instance
        // the sender passed.
        mTicketTaskAction = ticketTaskAction;
        mUploadedFileUrl = uploadedFileUrl;
    }

    public String getTaskUuid() {
        return mTaskUuid;
    }

    public TicketTaskAction getTicketTaskAction() {
        return mTicketTaskAction;
    }

    public String getUploadedFileUrl() {
        return mUploadedFileUrl;
    }
}
