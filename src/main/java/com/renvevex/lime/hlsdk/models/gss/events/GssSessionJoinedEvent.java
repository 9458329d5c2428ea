package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;

/**
 * <p>Notification that we've attempted to join the session, and received a response, whether that was a failure or not.</p>
 */
@SuppressWarnings("WeakerAccess")
public class GssSessionJoinedEvent {

    private final boolean successful;
    private final Throwable throwable;

    public GssSessionJoinedEvent(boolean successful, Throwable throwable) {
        this.successful = successful;
        this.throwable = throwable;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Returns false when the join succeeded or no throwable was given. So a failure without a
     * throwable matches neither check.
     */
    public boolean isSessionUserExceeded() {
        return !isSuccessful() && getThrowable() != null && BallyhooExceptionDB.isSessionUserExceededException(getThrowable());
    }

    /**
     * Has the same guards as isSessionUserExceeded. Only a failed join with a throwable is ever
     * tested.
     */
    public boolean isSchemaInvalid() {
        return !isSuccessful() && getThrowable() != null && BallyhooExceptionDB.isSchemaInvalidException(getThrowable());
    }

}
