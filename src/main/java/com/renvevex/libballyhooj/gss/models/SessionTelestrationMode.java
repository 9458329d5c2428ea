/*
 * Converts between telestration modes and their integer codes, with 0 for TWO_D and 1 for THREE_D.
 */
package com.renvevex.libballyhooj.gss.models;

@SuppressWarnings("unused")
public enum SessionTelestrationMode {
    /**
     * 2d telestration
     */
    TWO_D (0),

    /**
     * 3d telestration
     */
    THREE_D (1);

    private final int sessionTelestrationMode;

    SessionTelestrationMode(int sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    public int getSessionTelestrationMode() {
        return sessionTelestrationMode;
    }

    /**
     * Scans values() for the constant whose stored code equals the argument.
     */
    public static SessionTelestrationMode fromInt(int sessionTelestrationMode) {
        for (SessionTelestrationMode mode : values()) {
            if(mode.getSessionTelestrationMode() == sessionTelestrationMode) {
                return mode;
            }
        }
        // Unmatched codes such as 2 or -1 fall back to TWO_D, so this never returns null.
        return TWO_D;
    }
}
