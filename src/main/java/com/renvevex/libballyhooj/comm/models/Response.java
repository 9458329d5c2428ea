/*
 * Wraps a typed reply value, optionally with payload streams, on top of the shared headers,
 * priority and UID.
 */
package com.renvevex.libballyhooj.comm.models;

import java.io.InputStream;

public class Response<T> extends Transmittable {

    private final T mResponse;

    public Response(T response) {
        this.mResponse = response;
    }

    public Response(T response, InputStream[] payloads) {
        this.mResponse = response;
        this.mPayloads = payloads;
    }

    public T getResponse() {
        return this.mResponse;
    }
}
