/*
 * Success-or-error notice with no payload; the Throwable constructor forwards the error to
 * SuccessOrErrorEvent.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

public class TitleChangedEvent extends SuccessOrErrorEvent {
    public TitleChangedEvent() {}

    public TitleChangedEvent(Throwable error) {
        super(error);
    }
}
