package com.renvevex.lime.events;

import com.renvevex.lime.hlsdk.events.SuccessOrErrorEvent;

/**
 * Event that is sent out when a session is created with the service
 */
public class SessionCreatedEvent extends SuccessOrErrorEvent {

    public SessionCreatedEvent() {
        this(null);
    }

    /**
     * A null exception marks success; any non-null exception marks failure.
     */
    public SessionCreatedEvent(Throwable sessionCreationException) {
        super(sessionCreationException == null, sessionCreationException);
    }
}
