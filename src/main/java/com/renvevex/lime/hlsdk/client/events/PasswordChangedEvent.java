/*
 * Success-or-error notice with no payload; the Throwable constructor passes the error to
 * SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class PasswordChangedEvent extends SuccessOrErrorEvent {
    public PasswordChangedEvent() {}

    public PasswordChangedEvent(Throwable error) {
        super(error);
    }
}
