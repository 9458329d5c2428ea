/*
 * Read-only chat participant that Gson fills in, holding a display name, a chat id, connection and
 * ticket flags, and a nested ChatPrivilege.
 */
package com.talsatra.common.chat.groupchat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatViewer implements Serializable  {
    @SerializedName("displayName") private String mDisplayName;
    /**
     * The field and getter say participant, but Gson matches the JSON key participateChatId.
     */
    @SerializedName("participateChatId") private String mParticipantChatId;
    @SerializedName("connectedToChat") private boolean mConnectedToChat;
    @SerializedName("acquireTicket") private boolean mAcquiredTicket;
    @SerializedName("privilege") private ChatPrivilege mPrivilege;

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getParticipantChatId() {
        return mParticipantChatId;
    }

    public boolean isConnectedToChat() {
        return mConnectedToChat;
    }

    public boolean isAcquiredTicket() {
        return mAcquiredTicket;
    }

    public ChatPrivilege getPrivilege() {
        return mPrivilege;
    }
}
