/*
 * Thrown with a message; carries no error code, unlike BallyhooException.
 */
package com.renvevex.libballyhooj.exceptions;

@SuppressWarnings("unused")
public class NoSignalException extends Exception {

    public NoSignalException(String message) {
        super(message);
    }
}
