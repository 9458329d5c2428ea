/*
 * Control message whose action is logout; BaseControlChatMessage.fromJson returns this type for
 * that action.
 */
package com.talsatra.common.quickBlox.messages.control;

public class LogoutControlChatMessage extends BaseControlChatMessage {
    public LogoutControlChatMessage() {
        super(Actions.logout);
    }
}
