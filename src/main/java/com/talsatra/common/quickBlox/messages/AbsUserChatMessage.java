/*
 * Models a chat message written by a user. It stamps the sender id from the logged-in user data
 * when built, carries optional procedure info that makes it a logic message, and serializes itself
 * with Gson. Read state lives in two places: the serialized "is_read" flag and a transient
 * in-memory flag that only isRead and markAsRead touch.
 */
package com.talsatra.common.quickBlox.messages;

import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureInfo;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureStateChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A chat message sent by a user
 *
 */
public class AbsUserChatMessage extends AbsChatMessage {

    @SerializedName("is_read")
    protected boolean mIsReadPatch = false;

    @SerializedName("is_taken_from_glasses")
    protected boolean mIsFromGlasses;

    @SerializedName("user_id")
    private int mUserId;

    @SerializedName("procedure_info")
    private ProcedureInfo mProcedureInfo;

    /**
     * Transient, so Gson neither writes nor reads it. A message rebuilt from JSON starts unread
     * here, whatever mIsReadPatch holds.
     */
    private transient boolean mIsRead;

    /**
     * The sender is whoever is logged in when the message is built. With no user data, the id
     * stays 0.
     */
    protected AbsUserChatMessage(MessageType messageType, int ticketId) {
        super(messageType, ticketId);
        GetUserDataResponse userData = FBStateManager.getInstance().getUserData();
        if (userData != null) {
            mUserId = userData.getUserId();
        }
    }

    @Override
    public String toJson() {
        // Passing the runtime class makes Gson write the fields of the concrete subclass, not only
        // those declared here.
        return new Gson().toJson(this, getClass());
    }

    public int getSenderId() {
        return mUserId;
    }

    public boolean isSentByLoggedInUser() {
        return FBStateManager.getInstance().isLoggedInUser(getSenderId());
    }

    public void updateUser() {
        mUserId = FBStateManager.getInstance().getUserData().getUserId();
    }

    public boolean isFromGlasses() {
        return mIsFromGlasses;
    }

    public void setIsFromGlasses(boolean isFromGlasses) {
        mIsFromGlasses = isFromGlasses;
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void markAsRead() {
        mIsRead = true;
    }

    /**
     * For example, a logic message whose send time is already 1500 keeps 1500. One still at 0, or
     * any non-logic message, takes the new sendTime.
     */
    @Override
    public void initMessageSendTimeForShipment(long sendTime) {
        // logic messages keep a send time that was already set
        if (getSendTime() == 0L || !isLogicMessage())
            super.initMessageSendTimeForShipment(sendTime);
    }

    public boolean isLogicNonSystemMessage() {
        return getProcedureInfo() != null;
    }

    /**
     * Procedure info alone makes a message a logic message. A ProcedureStateChatMessage counts as
     * one even without it.
     */
    public boolean isLogicMessage() {
        return isLogicNonSystemMessage() || this instanceof ProcedureStateChatMessage;
    }

    public ProcedureInfo getProcedureInfo() {
        return mProcedureInfo;
    }

    public void setProcedureInfo(ProcedureInfo procedureInfo) {
        mProcedureInfo = procedureInfo;
    }

    @Override
    public boolean searchText(String lowerCaseText) {
        // The query is matched as given, so callers must pass it already lower-cased. Without
        // procedure info nothing matches, and the comment is checked only when present.
        return mProcedureInfo != null && (mProcedureInfo.getName().toLowerCase().contains(lowerCaseText) ||
                (mProcedureInfo.getComment() != null && mProcedureInfo.getComment().toLowerCase().contains(lowerCaseText)));
    }

    @Override
    public AbsChatMessage clone(Gson gson) {
        // Copies by a JSON round trip through the given Gson, so the transient read flag is not
        // carried over.
        return gson.fromJson(gson.toJson(this), AbsUserChatMessage.class);
    }
}
