/*
 * Bus event carrying the integer id of an updated knowledge procedure.
 */
package com.talsatra.common.bus.events.knowledge;

public class KnowledgeProcedureUpdatedEvent {

    private int mProcedureId;

    public KnowledgeProcedureUpdatedEvent(int procedureId) {
        mProcedureId = procedureId;
    }

    public int getProcedureId() {
        return mProcedureId;
    }
}
