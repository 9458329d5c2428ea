package com.renvevex.libballyhooj.exceptions;

/**
 * Not a BallyhooException, so no BallyhooExceptionDB is... helper ever matches it.
 */
public class ReactorException extends Exception {

    /**
     * Create a new ReactorException.
     *
     * @param message description.
     */
    public ReactorException(String message) {
        super(message);
    }
}
