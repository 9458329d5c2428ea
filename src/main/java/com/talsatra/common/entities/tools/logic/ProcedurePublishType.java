/*
 * Publish states for procedures, with helpers that test for the published state and map a name
 * string to a constant.
 */
package com.talsatra.common.entities.tools.logic;

public enum ProcedurePublishType {
    PUBLISHED,
    NOT_PUBLISHED,
    ALL;

    public static boolean isPublished(final ProcedurePublishType pb) {
        return pb == PUBLISHED;
    }

    /**
     * Matching is case-sensitive, and any string other than "PUBLISHED" or "ALL" maps to
     * NOT_PUBLISHED. A null argument fails in the string switch.
     */
    public static ProcedurePublishType setPublishType(final String pubTypeStr) {
        switch (pubTypeStr) {
            case "PUBLISHED":
                return PUBLISHED;
            case "ALL":
                return ALL;
            case "NOT_PUBLISHED":
            default:
                return NOT_PUBLISHED;
        }

    }
}
