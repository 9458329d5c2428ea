/*
 * Success-or-error notice with no payload; the Throwable constructor hands the error on to
 * SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class PersonalContactsUpdatedEvent extends SuccessOrErrorEvent {
    public PersonalContactsUpdatedEvent() {}

    public PersonalContactsUpdatedEvent(Throwable error) {
        super(error);
    }
}
