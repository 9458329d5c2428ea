/*
 * Holds an organizer's user id, display name, enabled flag and recording policy. The policy
 * arrives as a string and is turned into a RecordingPolicy value once, in the constructor.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * The organizer info
 *
 */
public class Organizer {

    private final RecordingPolicy recordingPolicy;
    private final boolean isEnabled;
    /**
     * Typed as Object, so callers must check the runtime type before use.
     */
    private final Object userId;
    private final String displayName;

    /**
     * Maps the wire strings always_on, always_off, opt_in and opt_out to constants; toString gives
     * the wire string back.
     */
    public enum RecordingPolicy {
        ALWAYS_ON("always_on"),
        ALWAYS_OFF("always_off"),
        OPT_IN("opt_in"),
        OPT_OUT("opt_out");


        private final String policy;

        RecordingPolicy(String policy){
            this.policy = policy;
        }

        public String getRecordingPolicy(){
            return policy;
        }

        public String toString() {
            return this.getRecordingPolicy();
        }

        /**
         * Matches without regard to case, so "Opt_In" gives OPT_IN. A null or unknown string gives
         * ALWAYS_OFF.
         */
        public static RecordingPolicy fromString(String recordingPolicy) {
            for(RecordingPolicy policy : RecordingPolicy.values()) {
                if (policy.getRecordingPolicy().equalsIgnoreCase(recordingPolicy)) {
                    return policy;
                }
            }

            return ALWAYS_OFF;
        }
    }

    public Organizer(Object userId, String displayName, String recordingPolicy, boolean isEnabled) {
        this.userId = userId;
        this.displayName = displayName;
        // An unknown or missing policy string becomes ALWAYS_OFF here instead of causing an error.
        this.recordingPolicy = RecordingPolicy.fromString(recordingPolicy);
        this.isEnabled = isEnabled;
    }

    /**
     * @return user id associated with organizer
     */
    public Object getUserId() {
        return userId;
    }

    /**
     * @return name of the organizer
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return recording policy of org as an enum
     */
    public RecordingPolicy getRecordingPolicy() {
        return recordingPolicy;
    }

    /**
     * @return is policy is enabled or not
     */
    public boolean isEnabled() {
        return isEnabled;
    }
}
