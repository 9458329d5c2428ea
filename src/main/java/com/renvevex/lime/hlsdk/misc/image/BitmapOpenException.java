/*
 * A checked exception that carries a message together with the exception that caused it.
 */
package com.renvevex.lime.hlsdk.misc.image;

public class BitmapOpenException extends Exception {

    public BitmapOpenException(final String message, final Exception e) {
        super(message, e);
    }

}
