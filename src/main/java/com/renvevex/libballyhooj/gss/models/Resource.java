package com.renvevex.libballyhooj.gss.models;

/**
 * A file shared in a session: its id, owner, description and mime type.
 */
public class Resource extends Ownable {
    private String description;
    private String mimeType;

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
