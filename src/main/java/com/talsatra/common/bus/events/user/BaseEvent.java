/*
 * Base bus event holding an integer event code that subclasses fix in their constructors. The code
 * can still be changed through setEvent.
 */
package com.talsatra.common.bus.events.user;

public class BaseEvent {

    private int event;

    public BaseEvent(int event) {
        this.event = event;
    }

    public void setEvent(int event) { this.event = event; }

    public int getEvent() { return event; }

}
