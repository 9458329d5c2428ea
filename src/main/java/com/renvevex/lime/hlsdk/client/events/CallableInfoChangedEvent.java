/*
 * Immutable carrier for one Callable, fixed at construction; the constructor accepts null without
 * complaint.
 */
package com.renvevex.lime.hlsdk.client.events;

import com.renvevex.libballyhooj.model.Callable;

public class CallableInfoChangedEvent {
    private final Callable callable;

    public CallableInfoChangedEvent(Callable callable) {
        this.callable = callable;
    }

    public Callable getCallable() {
        return callable;
    }
}
