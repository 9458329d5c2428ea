/*
 * Success-or-error notice with no payload; the Throwable constructor forwards the error to
 * SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class PhoneChangedEvent extends SuccessOrErrorEvent {
    public PhoneChangedEvent() {}

    public PhoneChangedEvent(Throwable error) {
        super(error);
    }
}
