/*
 * Base push-notification payload that Gson fills from JSON: request_id and push_type map to the
 * two fields, and the type is one of the PushTypes constants. The type is protected and has a
 * setter; the request id has only a getter.
 */
package com.talsatra.common.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushObject implements Serializable {

    public enum PushTypes {
        CHAT_MESSAGE, TICKET_UPDATED, TICKET_REOPENED, TICKET_OPENED, TICKET_REASSINGED, TICKET_CHANGE_OWNER, ACQUIRED_MY_TICKET,
        OTHER_ACQUIRED_TICKET, TICKET_CLOSED, TICKET_REMOVED, TICKET_ABANDONED, CALL_ME, GENERIC, ORGANIZATION_CONFIGURATION_UPDATED,
        DELETE_MESSAGES, BRAINSTORM_ENDED, VIEWER_INVITED, KNOWLEDGE_ITEM_VERIFIED, KNOWLEDGE_ITEM_DELETED,
        TICKET_LIST_UPDATED, RESET_ASSETS, NOTIFY_EXPERT_ON_CLOSED_REPORT, USER_DATA_CHANGED
    }

    @SerializedName("request_id")
    private String mRequestId;

    /**
     * Gson matches the JSON string to an enum constant name, so the constant names must stay
     * exactly as written. A string that matches no constant leaves this field null.
     */
    @SerializedName("push_type")
    protected PushTypes mPushType;

    public PushObject(PushTypes pushType) {
        mPushType = pushType;
    }

    public PushTypes getPushType() {
        return mPushType;
    }

    public void setPushType(PushTypes pushType) {
        mPushType = pushType;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
