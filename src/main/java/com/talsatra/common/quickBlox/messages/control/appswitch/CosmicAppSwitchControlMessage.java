/*
 * App-switch message selecting the COSMIC module; BaseAppSwitchControlMessage.fromJson returns
 * this type for that value.
 */
package com.talsatra.common.quickBlox.messages.control.appswitch;

import com.talsatra.common.communication.enums.AppModules;

public class CosmicAppSwitchControlMessage extends BaseAppSwitchControlMessage {

    public CosmicAppSwitchControlMessage() {

        super(AppModules.COSMIC);
    }
}
