/*
 * Cosmic control message saying that no space is active; the space id is fixed at 0.
 */
package com.talsatra.common.quickBlox.messages.control.cosmic;

public class NoSpaceControlMessage extends BaseCosmicControlMessage {

    public NoSpaceControlMessage() {
        super(CosmicAction.NO_SPACE, 0);
    }

}
