/*
 * Video attachment message that maps the generic attachment URL and description accessors onto its
 * own video URL and description fields. It also carries a thumbnail URL, file name, resolution
 * level and transcode flag. The copy constructor takes only the URL, description, ticket id and
 * glasses flag from the source, under a message type the caller chooses. Search adds a
 * case-insensitive description match to the superclass check, equality compares only class, URL
 * and description, and cloning round-trips through Gson.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VideoChatMessage extends AttachmentChatMessage {

    /**
     * Retained only in source, so it has no effect at run time; the constants name resolution
     * levels 1 to 4 for use with getVideoResolution and setVideoResolution.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface VideoResolution{
        int LOW = 1;
        int MEDIUM = 2;
        int HIGH = 3;
        int VERY_HIGH = 4;
    }

    @SerializedName("videoUrl")
    private String mVideoUrl;

    @SerializedName("description")
    private String mVideoDescription;

    @SerializedName("videoThumbUrl")
    private String mVideoThumbUrl;

    @SerializedName("fileName")
    private String mFileName;

    /**
     * Defaults to 0, which is none of the VideoResolution levels, until setVideoResolution is
     * called.
     */
    private int mVideoResolution;
    private boolean mIsTranscodeNeeded;

    public VideoChatMessage() {
        this(MessageType.Video, 0);
    }

    public VideoChatMessage(final int ticketId) {
        this(MessageType.Video, ticketId);
    }

    /**
     * Lets subclasses reuse these fields under their own message type.
     */
    protected VideoChatMessage(final MessageType messageType, final int ticketId) {

        super(messageType,ticketId);
    }

    public VideoChatMessage(final VideoChatMessage videoChatMessage, AbsChatMessage.MessageType messageType) {

        // Thumbnail URL, file name, resolution and transcode flag are not copied, so they start at
        // null, 0 and false.
        super(messageType, videoChatMessage.getTicketId());

        mVideoUrl = videoChatMessage.getVideoUrl();
        mVideoDescription = videoChatMessage.getVideoDescription();
        setIsFromGlasses(videoChatMessage.isFromGlasses());
    }

    @Override
    public String getAttachmentUrl() {
        return getVideoUrl();
    }

    @Override
    public void setAttachmentUrl(String attachmentUrl) {
        setVideoUrl(attachmentUrl);
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    @Override
    public void setDescription(String description) {
        setVideoDescription(description);
    }

    @Override
    public String getDescription() {
        return getVideoDescription();
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String mVideoUrl) {
        this.mVideoUrl = mVideoUrl;
    }

    public String getVideoDescription() {
        return mVideoDescription;
    }

    public void setVideoDescription(String mVideoDescription) {
        this.mVideoDescription = mVideoDescription;
    }

    public String getVideoThumbUrl() {
        return mVideoThumbUrl;
    }

    public void setVideoThumbUrl(String videoThumbUrl) {
        this.mVideoThumbUrl = videoThumbUrl;
    }

    @VideoResolution
    public int getVideoResolution() {
        return mVideoResolution;
    }

    public void setVideoResolution(@VideoResolution int videoResolution) {
        this.mVideoResolution = videoResolution;
    }

    public boolean isTranscodeNeeded() {
        return mIsTranscodeNeeded;
    }

    public void setIsTranscodeNeeded(boolean isTranscodingNeeded) {
        this.mIsTranscodeNeeded = isTranscodingNeeded;
    }

    @Override
    public boolean searchText(String text) {
        if (super.searchText(text)) {
            return true;
        }
        // The description is optional, so a null description is skipped rather than matched; e.g.
        // description "Pump Repair" matches text "repair".
        if (mVideoDescription != null && mVideoDescription.toLowerCase().contains(text.toLowerCase())) {
            return true;
        }
        return false;
    }

    // <editor-fold desc="Overrided methods">

    @Override
    public AbsChatMessage clone(Gson gson) {

        return gson.fromJson(gson.toJson(this), VideoChatMessage.class);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        // Comparing classes rather than using instanceof keeps a subclass from equalling a plain
        // video message, even when URL and description are the same.
        if (o == null || getClass() != o.getClass()) return false;

        VideoChatMessage that = (VideoChatMessage) o;

        // TextUtils.equals treats two nulls as equal.
        if (!TextUtils.equals(mVideoUrl, that.mVideoUrl)) return false;
        if (!TextUtils.equals(mVideoDescription, that.mVideoDescription)) return false;

        return true;
    }

    @Override
    public String toString() {
        return "VideoChatMessage{" +
                "mVideoUrl='" + mVideoUrl + '\'' +
                ", mVideoThumbUrl='" + mVideoThumbUrl + '\'' +
                ", mVideoDescription='" + mVideoDescription + '\'' +
                '}';
    }

    // </editor-fold>
}
