/*
 * BaseEvent whose code is fixed to 1 and which marks a finished logout.
 */
package com.talsatra.common.bus.events.user;

public class LogoutEvent extends BaseEvent{

    private static final int EVENT_LOGOUT_FINISHED = 1;

    public LogoutEvent() {
        super(EVENT_LOGOUT_FINISHED);
    }
}
