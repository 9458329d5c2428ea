/*
 * Holds the values delivered with GssClientDelegate.gssSessionReady: an OpenTok session id and
 * token, a schema number, the session state and a revision. All fields are final and set once in
 * the constructor.
 */
package com.renvevex.libballyhooj.gss.models;

import com.renvevex.libballyhooj.gss.models.state.GssSessionState;

public class GssSessionReadyInfo {
    private final String mOpenTokSessionId;
    private final String mOpenTokToken;
    private final Integer mSchema;
    private final GssSessionState mState;
    private final Integer mRevision;

    /**
     * Values are stored as given, with no checks; schema and revision are boxed Integers and may
     * be null.
     */
    public GssSessionReadyInfo(String openTokSessionId, String openTokToken, Integer schema, GssSessionState state, Integer revision) {
        mOpenTokSessionId = openTokSessionId;
        mOpenTokToken = openTokToken;
        mSchema = schema;
        mState = state;
        mRevision = revision;
    }

    public String getOpenTokSessionId() {
        return mOpenTokSessionId;
    }

    public String getOpenTokToken() {
        return mOpenTokToken;
    }

    public Integer getSchema() {
        return mSchema;
    }

    public GssSessionState getState() {
        return mState;
    }

    public Integer getRevision() {
        return mRevision;
    }
}
