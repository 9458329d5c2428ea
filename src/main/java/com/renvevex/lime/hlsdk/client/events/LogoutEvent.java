/*
 * Carries one final gcmLogout flag; the no-argument constructor delegates with false.
 */
package com.renvevex.lime.hlsdk.client.events;

public class LogoutEvent {
    private final boolean gcmLogout;

    public LogoutEvent() {
        this(false);
    }

    public LogoutEvent(boolean gcmLogout) {
        this.gcmLogout = gcmLogout;
    }

    public boolean isGcmLogout() {
        return gcmLogout;
    }
}
