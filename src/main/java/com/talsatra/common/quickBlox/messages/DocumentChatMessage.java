/*
 * Document attachment message whose attachment URL maps onto its file URL, with a sub type string
 * that marks office documents. Besides copying, search by file name and equality on URL and file
 * name, it derives the file extension from the URL by cutting at any query string.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class DocumentChatMessage extends AttachmentChatMessage {
    /**
     * Compared as an exact, case-sensitive string in isDocumentOfficeType.
     */
    @SerializedName("sub_type")
    private String mSubType;

    @SerializedName("fileName")
    private String mFileName;

    @SerializedName("description")
    private String mDescription;

    @SerializedName("fileUrl")
    private String mFileUrl;


    public DocumentChatMessage() {
        this(MessageType.DOCUMENT, 0);
    }

    public DocumentChatMessage(int ticketId) {
        this(MessageType.DOCUMENT, ticketId);
    }

    protected DocumentChatMessage(MessageType type, int ticketId) {
        super(type, ticketId);
    }

    /**
     * Copies the URL, file name and glasses flag only. Sub type and description are not copied, so
     * a copied office file reports false from isDocumentOfficeType.
     */
    public DocumentChatMessage(DocumentChatMessage toClone, MessageType type) {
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
        this.mFileName = fileName;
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

    public String getSubType() {
        return mSubType;
    }

    public void setSubType(String subType) {
        mSubType = subType;
    }

    public boolean isDocumentOfficeType() {
        // A null sub type is not office. Only WORD, POWER_POINT and EXCEL match, so "word" or
        // "PDF" return false.
        if (mSubType == null)
            return false;

        switch (mSubType) {
            case "WORD":
            case "POWER_POINT":
            case "EXCEL":
                return true;
        }

        return false;
    }

    @Override
    public boolean searchText(String lowerCaseText) {
        // The query is lower-cased here as well, so a file named "Plan.DOCX" matches "docx".
        return mFileName != null && mFileName.toLowerCase().contains(lowerCaseText.toLowerCase());
    }

    @Override
    public AbsChatMessage clone(Gson gson) {
        // JSON round trip into this class, keeping sub type, file name, description and URL.
        return gson.fromJson(gson.toJson(this), DocumentChatMessage.class);
    }

    @Override
    public boolean equals(Object obj) {
        // Sub type and description take no part in equality.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        DocumentChatMessage that = (DocumentChatMessage) obj;

        if (!TextUtils.equals(mFileUrl, that.mFileUrl)) return false;
        return TextUtils.equals(mFileName, that.mFileName);
    }

    @Override
    public String toString() {
        return "DocumentChatMessage{" +
                "SubType='" + mSubType + '\'' +
                ", mFileName='" + mFileName + '\'' +
                ", description='" + mDescription + '\'' +
                ", mFileUrl='" + mFileUrl + '\'' +
                '}';
    }

    public String getExtension() {
        // A null or empty URL returns before indexOf is reached, so the later steps always see
        // text.
        if (TextUtils.isEmpty(mFileUrl)) {
            return "";
        }
        int idx = mFileUrl.indexOf("?");
        // A "?" at index 0 counts as no query, so the whole URL is searched. For example, "?x.pdf"
        // gives end 6, last dot 2, and "pdf".
        int end = idx <= 0 ? mFileUrl.length() : idx;
        // Takes the text after the last dot before the first "?". For example, "h/r.docx?s=1"
        // gives "docx" and "h/a.xlsx" gives "xlsx". A null or empty URL gives "", and a URL with
        // no dot keeps the text from its start.
        return mFileUrl.substring(mFileUrl.lastIndexOf(".", end - 1) + 1, end);
    }
}
