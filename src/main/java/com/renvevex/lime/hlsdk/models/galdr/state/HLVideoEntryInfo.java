package com.renvevex.lime.hlsdk.models.galdr.state;

/**
 * One call as the galdr server knows it: the session, the other party and the video request ids.
 * Plain fields, so Gson can store and restore it. Built with HLVideoEntryInfoBuilder.
 */
public class HLVideoEntryInfo {
    private final String sessionId;
    private final String sessionToken;
    private final String contactId;
    private final String contactDisplayName;
    private final String contactAvatarUrl;
    private final GaldrRequestArray galdrRequestArray;

    HLVideoEntryInfo(String sessionId, String sessionToken, String contactId, String contactDisplayName,
                     String contactAvatarUrl, GaldrRequestArray galdrRequestArray) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.contactId = contactId;
        this.contactDisplayName = contactDisplayName;
        this.contactAvatarUrl = contactAvatarUrl;
        this.galdrRequestArray = galdrRequestArray;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The token the galdr session calls (request, accept, cancel, leave) address the session by.
     */
    public String getSessionToken() {
        return sessionToken;
    }

    public String getContactId() {
        return contactId;
    }

    public String getContactDisplayName() {
        return contactDisplayName;
    }

    public String getContactAvatarUrl() {
        return contactAvatarUrl;
    }

    public GaldrRequestArray getGaldrRequestArray() {
        return galdrRequestArray;
    }
}
