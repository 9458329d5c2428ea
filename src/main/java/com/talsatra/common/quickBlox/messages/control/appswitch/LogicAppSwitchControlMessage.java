/*
 * App-switch message selecting the LOGIC module; BaseAppSwitchControlMessage.fromJson returns this
 * type for that value.
 */
package com.talsatra.common.quickBlox.messages.control.appswitch;

import com.talsatra.common.communication.enums.AppModules;

public class LogicAppSwitchControlMessage extends BaseAppSwitchControlMessage {

    public LogicAppSwitchControlMessage() {

        super(AppModules.LOGIC);
    }
}
