/*
 * Carries the id of a closed ticket as an immutable payload, read through getTicketId.
 */
package com.talsatra.common.bus.events.user.device_user;

public class DeviceTicketClosedEvent {
    private int mTicketId;

    public DeviceTicketClosedEvent(int ticketId) {
        this.mTicketId = ticketId;
    }

    public int getTicketId() {
        return mTicketId;
    }
}
