/*
 * Holds whether a session is active and its participants keyed by string.
 */
package com.renvevex.libballyhooj.gss.models;

import java.util.HashMap;
import java.util.Map;

public class GssInfo {
    private boolean mActive;
    private HashMap<String, StateParticipant> mParticipants;

    public GssInfo(boolean active, Map<String, StateParticipant> participants) {
        mActive = active;
        // A HashMap argument is kept as the same object, so later changes by the caller are
        // visible here; any other Map is copied. A null map is not a HashMap, so the copy
        // constructor runs and throws NullPointerException.
        if (participants instanceof HashMap) {
            mParticipants = (HashMap<String, StateParticipant>) participants;
        } else {
            mParticipants = new HashMap<>(participants);
        }
    }

    public boolean isActive() {
        return mActive;
    }

    public HashMap<String, StateParticipant> getParticipants() {
        return mParticipants;
    }
}
