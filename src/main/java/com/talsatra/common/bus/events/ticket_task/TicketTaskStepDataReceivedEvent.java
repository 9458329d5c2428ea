/*
 * Bus event that delivers an Intent of step data tagged with its kind, MEDIA or QR, so one
 * subscriber can branch on getType.
 */
package com.talsatra.common.bus.events.ticket_task;

import android.content.Intent;

public class TicketTaskStepDataReceivedEvent {

    public enum Type {
        MEDIA,
        QR
    }

    private Intent mData;
    private Type mType;

    /**
     * The parameter order is type first, then data, which is the reverse of the field order.
     */
    public TicketTaskStepDataReceivedEvent (Type type, Intent data) {
        mData = data;
        mType = type;
    }

    public Intent getData () {
        return mData;
    }

    public Type getType () {
        return mType;
    }

    @Override
    public String toString() {
        return "TicketTaskStepDataReceivedEvent{" +
                "mData=" + mData +
                ", mType=" + mType +
                '}';
    }
}
