/*
 * Plain-text chat message whose body is never null. Search first defers to the superclass, then
 * matches the body case-insensitively unless the procedure info marks the message as step progress
 * or a checkbox.
 */
package com.talsatra.common.quickBlox.messages;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class TextChatMessage extends AbsUserChatMessage
{

    @SerializedName("message")
    private final String mMessage;

    public TextChatMessage(final String message){
        this(message, 0);
    }

    public TextChatMessage(final String message, final int ticketId) {

        super(MessageType.Text, ticketId);

        mMessage = message == null ? "" : message;
    }

    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public boolean searchText(String text) {

        return super.searchText(text) || containsTextInResultingMessage(text);
    }

    // Procedure step progress and checkbox messages are excluded from the search
    private  boolean containsTextInResultingMessage(String text){

        // With no procedure info attached, the body is always searched; e.g. body "Hello" matches
        // text "ELL".
        if (getProcedureInfo() != null){
            if (getProcedureInfo().getType().equals("PROCEDURE_STEP_PROGRESS")) {
                return false;
            }
            if (getProcedureInfo().getSubtype().equals("CHECKBOX")) {
                return false;
            }
        }

        return mMessage.toLowerCase().contains(text.toLowerCase());
    }

    @Override
    public AbsChatMessage clone(Gson gson)
    {
        // Copies by serializing to JSON and reading it back, so only fields Gson serializes
        // survive the copy.
        return gson.fromJson(gson.toJson(this), TextChatMessage.class);
    }
}
