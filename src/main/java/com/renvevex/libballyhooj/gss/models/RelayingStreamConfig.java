/*
 * Mutable holder of a stream id, two tokens and a participant id, with public fields set directly
 * or through the constructors.
 */
package com.renvevex.libballyhooj.gss.models;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class RelayingStreamConfig {

    public String streamId;
    public String connToken;
    public String msgToken;
    public String participantId;

    public RelayingStreamConfig() {
    }

    // msgToken is not taken here and stays null until assigned.
    public RelayingStreamConfig(String streamId, String connToken, String participantId) {
        this.streamId = streamId;
        this.connToken = connToken;
        this.participantId = participantId;
    }
}
