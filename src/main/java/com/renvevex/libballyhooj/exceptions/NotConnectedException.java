package com.renvevex.libballyhooj.exceptions;

/**
 * Message only; ExceptionMarshaller.dump replaces it with code 100 and fixed text.
 */
public class NotConnectedException extends Exception {

    /**
     * Create a new NotConnectedException.
     *
     * @param message description.
     */
    public NotConnectedException(String message) {
        super(message);
    }
}
