/*
 * Audio attachment message whose generic attachment URL maps onto its audio URL. It can be copied
 * under another message type, searched by file name, and compared by URL and file name only.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A chat message with an audio attachment.
 *
 */
public class AudioChatMessage extends AttachmentChatMessage {

    @SerializedName("fileName")
    private String mFileName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("audioUrl")
    private String mAudioUrl;

    public AudioChatMessage() {
        // Ticket id 0 is used when none is given. The base constructor takes the sender from the
        // logged-in user.
        this(MessageType.AUDIO, 0);
    }

    public AudioChatMessage(int ticketId) {
        this(MessageType.AUDIO, ticketId);
    }

    protected AudioChatMessage(MessageType type, int ticketId) {
        super(type, ticketId);
    }

    /**
     * Copies only the URL, file name and glasses flag. Description, procedure info and read state
     * start empty, and the sender becomes the current user rather than the original sender.
     */
    public AudioChatMessage(AudioChatMessage toClone, MessageType type) {
        super(type, toClone.getTicketId());

        mAudioUrl = toClone.getAudioUrl();
        mFileName = toClone.getFileName();
        setIsFromGlasses(toClone.isFromGlasses());
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getAudioUrl() {
        return mAudioUrl;
    }

    @Override
    public String getAttachmentUrl() {
        return getAudioUrl();
    }

    @Override
    public void setAttachmentUrl(String url) {
        setAudioUrl(url);
    }

    public void setAudioUrl(String audioUrl) {
        mAudioUrl = audioUrl;
    }

    @Override
    public boolean searchText(String lowerCaseText) {
        // Unlike the base search, this lower-cases the query itself, so a mixed-case query still
        // matches. Procedure info is not searched.
        return mFileName != null && mFileName.toLowerCase().contains(lowerCaseText.toLowerCase());
    }

    @Override
    public AbsChatMessage clone(Gson gson) {
        // Round-trips through JSON into this class so the audio fields are kept in the copy.
        return gson.fromJson(gson.toJson(this), AudioChatMessage.class);
    }

    /**
     * Description, ticket and sender are ignored, so two messages with the same URL and file name
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        AudioChatMessage that = (AudioChatMessage) obj;

        if (!TextUtils.equals(mAudioUrl, that.mAudioUrl)) return false;
        return TextUtils.equals(mFileName, that.mFileName);
    }

    @Override
    public String toString() {
        return "AudioChatMessage{" +
                "fileName='" + mFileName + '\'' +
                ", description='" + mDescription + '\'' +
                ", audioUrl='" + mAudioUrl + '\'' +
                '}';
    }
}
