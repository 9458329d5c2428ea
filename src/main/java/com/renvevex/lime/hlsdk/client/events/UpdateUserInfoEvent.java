/*
 * Success-or-error notice with no payload; the Throwable constructor passes the error to
 * SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class UpdateUserInfoEvent extends SuccessOrErrorEvent {
    public UpdateUserInfoEvent() {}

    public UpdateUserInfoEvent(Throwable error) {
        super(error);
    }
}
