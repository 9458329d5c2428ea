/*
 * Bus event, set only in its constructor, that identifies downloaded media by the task's UUID
 * string and the integer ticket task action id.
 */
package com.talsatra.common.bus.events.ticket_task;

public class TicketTaskActionMediaDownloadedEvent {

    private String mTaskUuid;
    private int mTicketTaskActionId;

    public TicketTaskActionMediaDownloadedEvent(String taskUuid, int actionId) {
        mTaskUuid = taskUuid;
        mTicketTaskActionId = actionId;
    }

    public String getTaskUuid() {
        return mTaskUuid;
    }

    public int getTicketTaskActionId() {
        return mTicketTaskActionId;
    }
}
