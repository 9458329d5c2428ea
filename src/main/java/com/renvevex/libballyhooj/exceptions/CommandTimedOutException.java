package com.renvevex.libballyhooj.exceptions;

/**
 * Not a BallyhooException, so ExceptionMarshaller.dump sends it as generic code 100.
 */
public class CommandTimedOutException extends Exception {

    /**
     * Create a new CommandTimedOutException.
     *
     * @param message description.
     */
    public CommandTimedOutException(String message) {
        super(message);
    }
}
