/*
 * Base for user messages that carry one file. Subclasses store the file name, description and
 * remote URL under their own JSON keys. This class keeps a local URI and exposes the URL as a
 * one-item media list.
 */
package com.talsatra.common.quickBlox.messages;

import java.util.Collections;
import java.util.List;

/**
 * All message classes that represent attachments extend this class instead of just AbsChatMessage
 *
 */
public abstract class AttachmentChatMessage extends AbsUserChatMessage {

    /**
     * Kept apart from the attachment URL, which each subclass stores itself.
     */
    private String mLocalUri;

    protected AttachmentChatMessage(MessageType type, int ticketId) {
        super(type, ticketId);

    }

    public String getLocalUri() {
        return mLocalUri;
    }

    public void setLocalUri(String localUri) {
        mLocalUri = localUri;
    }

    public abstract String getFileName();

    public abstract void setFileName(String name);

    public abstract String getDescription();

    public abstract void setDescription(String description);

    public abstract String getAttachmentUrl();

    public abstract void setAttachmentUrl(String url);

    public List<String> getMessageMedia() {
        // Always one element, which is null when no URL is set.
        return Collections.singletonList(getAttachmentUrl());
    }
}
