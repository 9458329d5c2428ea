/*
 * Bundles the result of a help request: a request id and two session objects. All three are set
 * once in the constructor, without validation, and exposed through getters.
 */
package com.renvevex.libballyhooj.client.models;

public class GetHelpResponse407 {

    private final String requestId;
    private final GssSessionAuth gssSessionAuth;
    private final GaldrSession galdrSession;

    public GetHelpResponse407(final String requestId,
                              final GssSessionAuth gssSessionAuth,
                              final GaldrSession galdrSession) {
        this.requestId = requestId;
        this.gssSessionAuth = gssSessionAuth;
        this.galdrSession = galdrSession;
    }

    public String getRequestId() {
        return requestId;
    }

    public GssSessionAuth getGssSessionAuth() {
        return gssSessionAuth;
    }

    public GaldrSession getGaldrSession() {
        return galdrSession;
    }
}
