/*
 * Maps the wire strings none, opentok and video to enum values; fromString falls back to NONE for
 * any unmatched input.
 */
package com.renvevex.libballyhooj.gss.models;

public enum ARChannel {
    NONE("none"),
    OPENTOK("opentok"),
    VIDEO("video");

    private final String arChannel;

    ARChannel(String channel) {
        arChannel = channel;
    }

    public String getArChannel() {
        return arChannel;
    }

    /**
     * Compares without regard to case, so "OpenTok" gives OPENTOK. A null or unknown string
     * matches nothing, because equalsIgnoreCase returns false for null, and the result is NONE.
     */
    public static ARChannel fromString(String channelString) {
        for (ARChannel aChannel : ARChannel.values()) {
            if (aChannel.getArChannel().equalsIgnoreCase(channelString)) {
                return aChannel;
            }
        }

        return NONE;
    }
}
