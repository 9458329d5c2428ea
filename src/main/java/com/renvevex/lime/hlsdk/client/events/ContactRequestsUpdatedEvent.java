/*
 * Success-or-error notice that also records which Direction of contact requests it concerns.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;
import com.renvevex.lime.hlsdk.models.Direction;

public class ContactRequestsUpdatedEvent extends SuccessOrErrorEvent {
    private final Direction direction;

    public ContactRequestsUpdatedEvent(Direction direction) {
        this.direction = direction;
    }

    /**
     * Error form: the Throwable goes to SuccessOrErrorEvent while the Direction is still kept.
     */
    public ContactRequestsUpdatedEvent(Throwable error, Direction d) {
        super(error);
        direction = d;
    }

    public Direction getDirection() {
        return direction;
    }
}
