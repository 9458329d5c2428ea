package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * The galdr video request ids of one call, and whether this client sent or received them.
 */
public class GaldrRequestArray {
    public enum RequestDirection {
        INCOMING,
        OUTGOING
    }

    private final String[] requestIds;
    private final RequestDirection requestDirection;

    public GaldrRequestArray(String[] requestIds, RequestDirection requestDirection) {
        this.requestIds = requestIds;
        this.requestDirection = requestDirection;
    }

    public String[] getRequestIds() {
        return requestIds;
    }
}
