/*
 * Base for call requests. The mini-view flag is fixed at construction and only read afterwards,
 * and each subclass reports its own kind through getCallType.
 */
package com.renvevex.lime.hlsdk.client.model;

public abstract class HLAbstractCall {
    private final boolean startCallInMiniView;

    protected HLAbstractCall(boolean startCallInMiniView) {
        this.startCallInMiniView = startCallInMiniView;
    }

    public boolean isStartCallInMiniView() {
        return startCallInMiniView;
    }

    public enum Type {
        SIMPLE,
        CHAT,
        HELP_SPACE,
        ROLLOVER,
        NOTIFICATION,
        WORKBOX,
        JOIN_ACTIVE_SESSION
    }

    public abstract Type getCallType();
}
