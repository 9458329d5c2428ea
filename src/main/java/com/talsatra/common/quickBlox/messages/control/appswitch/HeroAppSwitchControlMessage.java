/*
 * App-switch message selecting the HERO module; BaseAppSwitchControlMessage.fromJson returns this
 * type for that value.
 */
package com.talsatra.common.quickBlox.messages.control.appswitch;

import com.talsatra.common.communication.enums.AppModules;

public class HeroAppSwitchControlMessage extends BaseAppSwitchControlMessage {

    public HeroAppSwitchControlMessage() {

        super(AppModules.HERO);
    }
}
