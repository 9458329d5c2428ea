/*
 * Maps session type ids 1 and 2 to their enum constants and back.
 */
package com.renvevex.libballyhooj.gss.models;

@SuppressWarnings("unused")
public enum SessionType {
    // Standard session
    NORMAL(1),
    // Session for personal room
    PERSONAL_ROOM(2);

    final int sessionType;

    SessionType(Integer sessionType) {
        this.sessionType = sessionType;
    }

    public static SessionType fromId(Integer type) {
        for (SessionType sessionType : values()) {
            // The call is made on the argument, so a null type throws NullPointerException here.
            if (type.equals(sessionType.getSessionType())) {
                return sessionType;
            }
        }
        // Unlike fromInt in the other enums, an unmatched id such as 0 yields null.
        return null;
    }

    public Integer getSessionType() {
        return sessionType;
    }
}
