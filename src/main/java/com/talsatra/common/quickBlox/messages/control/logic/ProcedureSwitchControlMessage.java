/*
 * Logic control message announcing a switch to the given procedure id, which may be null.
 */
package com.talsatra.common.quickBlox.messages.control.logic;

public class ProcedureSwitchControlMessage extends BaseLogicControlMessage {

    public ProcedureSwitchControlMessage(Integer procId) {
        super(LogicAction.PROCEDURE_SWITCHED, procId);
    }

}
