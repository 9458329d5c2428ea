/*
 * Carries an error reply as a fixed code and message, alongside the headers, payloads and priority
 * inherited from Transmittable.
 */
package com.renvevex.libballyhooj.comm.models;

public class Fault extends Transmittable {

    private final Integer mCode;
    private final String mMessage;

    public Fault(Integer code, String message) {
        this.mCode = code;
        this.mMessage = message;
    }

    public Integer getCode() {
        return this.mCode;
    }

    public String getMessage() {
        return this.mMessage;
    }

}
