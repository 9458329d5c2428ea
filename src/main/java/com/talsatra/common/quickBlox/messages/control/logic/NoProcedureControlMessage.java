/*
 * Logic control message saying that no procedure is active, with the procedure id fixed at 0.
 */
package com.talsatra.common.quickBlox.messages.control.logic;

public class NoProcedureControlMessage extends BaseLogicControlMessage {

    public NoProcedureControlMessage() {
        super(LogicAction.NO_PROCEDURE, 0);
    }

}
