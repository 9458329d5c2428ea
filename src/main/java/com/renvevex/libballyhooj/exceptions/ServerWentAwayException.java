package com.renvevex.libballyhooj.exceptions;

/**
 * Carries no error code; getErrorCode(Throwable) returns -1 for it.
 */
public class ServerWentAwayException extends Exception {

    /**
     * Create a new ServerWentAwayException.
     *
     * @param message description.
     */
    public ServerWentAwayException(String message) {
        super(message);
    }
}
