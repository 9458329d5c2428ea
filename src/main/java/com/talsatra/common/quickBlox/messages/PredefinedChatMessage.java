/*
 * User message that carries one predefined action and is marked as coming from glasses when built
 * here. It is read back from JSON with fromJson, which rejects messages without an action.
 */
package com.talsatra.common.quickBlox.messages;

import com.talsatra.common.enums.PredefinedMessagesActions;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A chat message carrying a predefined action.
 *
 */
public class PredefinedChatMessage extends AbsUserChatMessage {

    @SerializedName("predefined_action")
    private PredefinedMessagesActions mPredefinedAction;

    public PredefinedChatMessage(int ticketId, PredefinedMessagesActions action) {
        super(MessageType.Predefined, ticketId);
        mPredefinedAction = action;
        mIsFromGlasses = true;
    }

    public PredefinedMessagesActions getPredefinedAction() {
        return mPredefinedAction;
    }

    public String getMessage() {
        // Needs a non-null action; the text is that action's toString.
        return mPredefinedAction.toString();
    }

    @Override
    public AbsChatMessage clone(Gson gson) {
        return gson.fromJson(gson.toJson(this), PredefinedChatMessage.class);
    }

    public static PredefinedChatMessage fromJson(String json, Gson gson) {
        PredefinedChatMessage chatMessage = gson.fromJson(json, PredefinedChatMessage.class);
        // JSON whose action is missing, or does not map to a known constant, gives null, so
        // callers get null instead of a message without an action.
        if (chatMessage.getPredefinedAction() == null)
            return null;
        return chatMessage;
    }


}
