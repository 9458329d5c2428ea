/*
 * Chat message holding a title and a body, both fixed at construction and replaced by an empty
 * string when null. Text search falls back to a case-insensitive match on the body only, and
 * cloning round-trips through Gson JSON.
 */
package com.talsatra.common.quickBlox.messages;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QRChatMessage extends AbsUserChatMessage implements Serializable {


    @SerializedName("message")
    private final String mMessage;

    @SerializedName("title")
    private final String mTitle;

    public QRChatMessage(final String title, final String message) {

        this(title, message, 0);
    }

    public QRChatMessage(final String title, final String message, final int ticketId) {

        super(MessageType.QRMessage, ticketId);

        // Null inputs become empty strings, so searchText can call toLowerCase on mMessage without
        // a null check.
        mMessage = message == null ? "" : message;
        mTitle = title == null ? "" : title;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean searchText(String text) {
        return super.searchText(text) || mMessage.toLowerCase().contains(text.toLowerCase());
    }

    @Override
    public AbsChatMessage clone(Gson gson) {

        return gson.fromJson(gson.toJson(this), QRChatMessage.class);
    }
}
