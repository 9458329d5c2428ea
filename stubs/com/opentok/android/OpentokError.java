/* Stand-in for OpenTok's OpentokError (see Session.java). */
package com.opentok.android;

public class OpentokError {
    public enum Domain { SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain }

    /**
     * This stub has a single code; the OpenTok SDK's ErrorCode lists many more.
     */
    public enum ErrorCode { ConnectionTimedOut }

    private final Domain errorDomain;
    private final ErrorCode errorCode;
    private final String message;

    public OpentokError(Domain errorDomain, ErrorCode errorCode, String message) {
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Domain getErrorDomain() {
        return errorDomain;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
