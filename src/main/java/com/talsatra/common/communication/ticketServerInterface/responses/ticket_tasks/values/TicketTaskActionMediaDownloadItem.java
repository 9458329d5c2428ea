/*
 * Immutable-style holder that ties a download reference id and a media action id to a ticket
 * task's UUID string; the values are set once in the constructor and only read back through
 * getters.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.values;

public class TicketTaskActionMediaDownloadItem {
    private long downloadRefId;
    private int mediaActionId;
    private String ticketTaskUuid;

    /**
     * No validation: a null UUID or any id value is stored as given.
     */
    public TicketTaskActionMediaDownloadItem(long downloadRefId, int mediaActionId, String ticketTaskUuid) {
        this.downloadRefId = downloadRefId;
        this.mediaActionId = mediaActionId;
        this.ticketTaskUuid = ticketTaskUuid;
    }

    public long getDownloadRefId() {
        return downloadRefId;
    }

    public int getMediaActionId() {
        return mediaActionId;
    }

    public String getTicketTaskUuid() {
        return ticketTaskUuid;
    }
}
