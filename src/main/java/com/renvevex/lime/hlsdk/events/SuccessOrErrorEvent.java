/*
 * Holds an immutable outcome flag with an optional Throwable: the no-argument constructor means
 * success with a null error, and the Throwable constructor means failure carrying that error.
 */
package com.renvevex.lime.hlsdk.events;

public class SuccessOrErrorEvent {
    private final boolean success;
    private final Throwable error;

    public SuccessOrErrorEvent() {
        this(true, null);
    }

    public SuccessOrErrorEvent(Throwable e) {
        this(false, e);
    }

    public SuccessOrErrorEvent(boolean success, Throwable error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public Throwable getError() {
        return error;
    }
}
