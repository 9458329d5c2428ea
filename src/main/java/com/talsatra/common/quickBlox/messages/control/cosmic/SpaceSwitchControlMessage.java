/*
 * Cosmic control message announcing a switch to the given space id, which may be null.
 */
package com.talsatra.common.quickBlox.messages.control.cosmic;

public class SpaceSwitchControlMessage extends BaseCosmicControlMessage {

    public SpaceSwitchControlMessage(Integer spaceId) {
        super(CosmicAction.SPACE_SWITCHED, spaceId);
    }

}
