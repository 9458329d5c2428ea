package com.renvevex.libballyhooj.exceptions;

@SuppressWarnings("WeakerAccess")
public class BallyhooException extends Exception {

    public static final int ERROR_CODE_GENERIC_EXCEPTION = 100;

    private final int mErrorCode;

    /**
     * Message defaults to an empty string, never null, so getMessage() can be logged without a
     * null check.
     */
    public BallyhooException(int errorCode) {
        this(errorCode, "");
    }

    /**
     * Create a new BallyhooException.
     *
     * @param errorCode integer representation of error code.
     * @param message description.
     */
    public BallyhooException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
