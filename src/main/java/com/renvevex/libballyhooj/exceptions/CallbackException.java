package com.renvevex.libballyhooj.exceptions;

/**
 * Message only, with no error code, so BallyhooExceptionDB helpers never match it.
 */
public class CallbackException extends Exception {

    /**
     * Create a new CallbackException.
     *
     * @param message description.
     */
    public CallbackException(String message) {
        super(message);
    }
}
