/*
 * Thrown with a message; carries no error code, unlike BallyhooException.
 */
package com.renvevex.libballyhooj.exceptions;

public class SignalException extends Exception {

    public SignalException(String message) {
        super(message);
    }
}
