/*
 * Builds a call-session control message: it fixes the message type to CallSession and passes the
 * action and ticket id on to the control-message base.
 */
package com.talsatra.common.quickBlox.messages.control.call_session;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.control.BaseControlChatMessage;

public class SessionControlChatMessage extends BaseControlChatMessage {
    public SessionControlChatMessage(Actions action, int ticketId) {
        super(AbsChatMessage.MessageType.CallSession, action, ticketId);
    }
}
