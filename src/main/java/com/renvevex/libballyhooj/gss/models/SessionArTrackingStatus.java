/*
 * Maps integer codes to AR tracking states, with PROCESSING as 0 and READY as 1.
 */
package com.renvevex.libballyhooj.gss.models;

@SuppressWarnings("unused")
public enum SessionArTrackingStatus {

    PROCESSING(0),

    READY(1);

    private final int sessionArTrackingStatus;

    SessionArTrackingStatus(int sessionArTrackingStatus) { this.sessionArTrackingStatus = sessionArTrackingStatus; }

    public int getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }

    /**
     * Scans values() in order for a matching code. Any other code, such as 7, falls back to
     * PROCESSING and never throws or returns null.
     */
    public static SessionArTrackingStatus fromInt(int sessionArTrackingStatus) {
        for (SessionArTrackingStatus status : values()) {
            if(status.getSessionArTrackingStatus() == sessionArTrackingStatus) {
                return status;
            }
        }
        return PROCESSING;
    }

}
