/*
 * Builds HLVideoEntryInfo values. The session id and token are fixed when the builder is made, and
 * the four other fields are set through chained setters. createHLVideoEntryInfo passes the current
 * fields to the entry's constructor. The second constructor seeds all six fields from an existing
 * entry, so a caller can change one field and build a new entry while the original, whose fields
 * are final, stays as it was.
 */
package com.renvevex.lime.hlsdk.models.galdr.state;

public class HLVideoEntryInfoBuilder {
    /**
     * These two are the only fields a builder can't change after it is made, so a derived entry
     * keeps the session of the entry it came from.
     */
    private final String sessionId;
    private final String sessionToken;
    private String contactId;
    private String contactDisplayName;
    private String contactAvatarUrl;
    private GaldrRequestArray galdrRequestArray;

    public HLVideoEntryInfoBuilder(String sessionId, String sessionToken) {
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
    }

    /**
     * Starts from an existing entry, so one field can be replaced.
     */
    public HLVideoEntryInfoBuilder(HLVideoEntryInfo entryInfo) {
        this(entryInfo.getSessionId(), entryInfo.getSessionToken());
        this.contactId = entryInfo.getContactId();
        this.contactDisplayName = entryInfo.getContactDisplayName();
        this.contactAvatarUrl = entryInfo.getContactAvatarUrl();
        this.galdrRequestArray = entryInfo.getGaldrRequestArray();
    }

    public HLVideoEntryInfoBuilder setContactId(String contactId) {
        this.contactId = contactId;
        return this;
    }

    public HLVideoEntryInfoBuilder setContactDisplayName(String contactDisplayName) {
        this.contactDisplayName = contactDisplayName;
        return this;
    }

    public HLVideoEntryInfoBuilder setContactAvatarUrl(String contactAvatarUrl) {
        this.contactAvatarUrl = contactAvatarUrl;
        return this;
    }

    public HLVideoEntryInfoBuilder setGaldrRequestArray(GaldrRequestArray galdrRequestArray) {
        this.galdrRequestArray = galdrRequestArray;
        return this;
    }

    /**
     * Each call makes a new entry from the current fields, so one builder can produce several
     * entries. A field that neither a setter nor the constructor filled stays null.
     */
    public HLVideoEntryInfo createHLVideoEntryInfo() {
        return new HLVideoEntryInfo(sessionId, sessionToken, contactId, contactDisplayName, contactAvatarUrl,
                galdrRequestArray);
    }
}
