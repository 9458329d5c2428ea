/*
 * App-switch message selecting the NO_APP module; BaseAppSwitchControlMessage.fromJson returns
 * this type for that value.
 */
package com.talsatra.common.quickBlox.messages.control.appswitch;

import com.talsatra.common.communication.enums.AppModules;

public class NoAppSwitchControlMessage extends BaseAppSwitchControlMessage {

    public NoAppSwitchControlMessage() {

        super(AppModules.NO_APP);
    }
}
