package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.util.Arrays;
import java.util.List;

/**
 * Describes the state of a procedure instance.
 */

public enum ProcedureState {
    STARTED,
    PAUSED,
    CANCELED,
    ENDED,
    NEW,
    DELETED,
    RESUMED;

    /**
     * Returns the states in which a procedure instance counts as active.
     * @return a list of procedure states that are active
     */
    public static List<ProcedureState> getActiveProcedureStates() {
        // CANCELED, ENDED and DELETED are left out. A new fixed-size list is built on each call,
        // so add or remove on it throws.
        return Arrays.asList(ProcedureState.NEW, ProcedureState.STARTED, ProcedureState.PAUSED, ProcedureState.RESUMED);
    }
}
