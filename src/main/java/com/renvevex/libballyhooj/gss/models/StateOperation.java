/*
 * Enumerates state operations, each carrying its own lowercase string value.
 */
package com.renvevex.libballyhooj.gss.models;

@SuppressWarnings("unused")
public enum StateOperation {
    UNKNOWN("unknown"),

    // GSS Operations
    CREATE("create"),
    UPDATE("update"),
    ADD("add"),
    DELETE("delete"),
    CLEAR_ALL("clear_all"),
    APPEND("append"),
    CLEAR_TOS("clear_tos"),
    CLEAR_TOF("clear_tof");

    private final String mStateOperation;

    StateOperation(String stateOperation) {
        mStateOperation = stateOperation;
    }

    public String getStateOperation() {
        return mStateOperation;
    }

    /**
     * Returns the string value rather than the constant name, so CLEAR_TOS prints as clear_tos in
     * concatenation and formatting.
     */
    @Override
    public String toString() {
        return getStateOperation();
    }
}
