/*
 * Bus event with no payload, to which subscribers react by type alone.
 */
package com.talsatra.common.bus.events.user;

public class UserDataEvent {

    public UserDataEvent() {

    }
}
