/*
 * PDF attachment message whose attachment URL maps onto its file URL, with a fixed "pdf" extension
 * constant. It supports copying under another type, search by file name, and equality on URL and
 * file name.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PdfChatMessage extends AttachmentChatMessage {

    public static final String EXTENSION = "pdf";
    @SerializedName("fileName")
    private String mFileName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("fileUrl")
    private String mFileUrl;

    public PdfChatMessage() {
        this(MessageType.PDF, 0);
    }

    public PdfChatMessage(int ticketId) {
        this(MessageType.PDF, ticketId);
    }

    protected PdfChatMessage(MessageType type, int ticketId) {
        super(type, ticketId);
    }


    /**
     * Copies the URL, file name and glasses flag. Description and procedure info start empty, and
     * the sender is the current logged-in user.
     */
    public PdfChatMessage(PdfChatMessage toClone, MessageType type) {
        super(type, toClone.getTicketId());

        mFileUrl = toClone.getFileUrl();
        mFileName = toClone.getFileName();
        setIsFromGlasses(toClone.isFromGlasses());
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    @Override
    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public void setDescription(String description) {
        mDescription = description;
    }

    public String getFileUrl() {
        return mFileUrl;
    }

    @Override
    public String getAttachmentUrl() {
        return getFileUrl();
    }

    @Override
    public void setAttachmentUrl(String url) {
        setFileUrl(url);
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
    }

    @Override
    public boolean searchText(String lowerCaseText) {
        // Lower-cases the query itself and looks only at the file name, so a message with no file
        // name never matches.
        return mFileName != null && mFileName.toLowerCase().contains(lowerCaseText.toLowerCase());
    }

    @Override
    public AbsChatMessage clone(Gson gson) {
        // A JSON round trip into this class keeps the PDF fields.
        return gson.fromJson(gson.toJson(this), PdfChatMessage.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The same concrete class is required, so a subclass instance is never equal to a
        // PdfChatMessage.
        if (obj == null || getClass() != obj.getClass()) return false;

        PdfChatMessage that = (PdfChatMessage) obj;

        if (!TextUtils.equals(mFileUrl, that.mFileUrl)) return false;
        return TextUtils.equals(mFileName, that.mFileName);
    }

    @Override
    public String toString() {
        // The description is left out of this string.
        return "PdfChatMessage{" +
                "mFileName='" + mFileName + '\'' +
                ", mFileUrl='" + mFileUrl + '\'' +
                '}';
    }
}
