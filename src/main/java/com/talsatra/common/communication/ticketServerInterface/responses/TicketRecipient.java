/*
 * Holds one ticket participant as parsed from JSON by Gson (id, username, display name,
 * organization, user type, role, chat online state, groups) plus a local flag for current
 * participation, and is Serializable. Identity rests on the id alone, since equals and hashCode
 * use only mId. Sort order rests on the display name alone, so two recipients can sort as equal
 * while being unequal, or the reverse.
 */
package com.talsatra.common.communication.ticketServerInterface.responses;

import com.talsatra.common.communication.enums.OnlineState;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TicketRecipient implements Comparable<TicketRecipient>, Serializable {

  @SerializedName("participateId")
  private int mId;

  @SerializedName("participateUsername")
  private String mChatUsername;
  @SerializedName("participateDisplayName")
  private String mDisplayName;
  @SerializedName("participateOrganization")
  private String mOrganization;
  @SerializedName("participateType")
  private GetUserDataResponse.UserTypes mUserType;
  @SerializedName("role")
  private String mRole;
  @SerializedName("connectedToChat")
  private OnlineState mOnlineState;
  @SerializedName("groups")
  private List<String> mGroups;
    private boolean mIsParticipating; // indicates whether this recipient is a current participate of the ticket or not

    public static final int FILTER_TYPE_GROUP = 0;
    public static final int FILTER_TYPE_ORG = 1;
    public static final int FILTER_TYPE_NONE = 2;


    /**
     * Leaves every field but the id and an empty groups list null, so isChatOnline returns false
     * until setChatOnline is called.
     */
    public TicketRecipient(int id) {
        this.mGroups = new ArrayList<>();
        this.mId = id;
    }

    /**
     * The chat username is not set here. The empty list from the first line is replaced by the
     * caller's list, so that same list object is kept, and groups is null if null is passed.
     */
    public TicketRecipient(int userId, String displayName, String organization,
    String role, GetUserDataResponse.UserTypes userType, OnlineState onlineState, List<String> mGroups) {
        this.mGroups = new ArrayList<>();
        this.mId = userId;
        this.mDisplayName = displayName;
        this.mOrganization = organization;
        this.mUserType = userType;
        this.mRole = role;
        this.mOnlineState = onlineState;
        this.mGroups = mGroups;
    }

    public boolean isParticipating() {
        return this.mIsParticipating;
    }

    public void setIsParticipating(boolean isParticipating)
    {
        this.mIsParticipating = isParticipating;
    }

    public int getId() {
        return mId;
    }

    public String getChatUsername() {
        return mChatUsername;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getOrganization() {
        return mOrganization;
    }

    public String getRole() {
        return mRole;
    }

    public GetUserDataResponse.UserTypes getUserType() {
        return mUserType;
    }

    public OnlineState getOnlineStatus() {
        return mOnlineState;
    }

    /**
     * Never returns null: a null online state compares unequal to ONLINE and yields false.
     */
    public Boolean isChatOnline() {
        return getOnlineStatus() == OnlineState.ONLINE;
    }

    /**
     * Only ONLINE or OFFLINE can be set this way; any other OnlineState value comes only from JSON
     * or the full constructor.
     */
    public void setChatOnline(boolean online) {
        mOnlineState = online ? OnlineState.ONLINE : OnlineState.OFFLINE;
    }

    public List<String> getGroups() {
        return mGroups;
    }

    /**
     * Names are lowercased before comparing, so "bob" against "Alice" compares "bob" with "alice"
     * and gives a positive result, placing Alice first.
     */
    @Override
    public int compareTo(TicketRecipient recipient) {
        //sort alphabetic by Display name, case insensitive.
        if (getDisplayName() == null) {
            // A null name sorts after every named recipient, and two null names count as equal.
            return recipient.getDisplayName() == null ? 0 : 1;
        }
        if (recipient.getDisplayName() == null) {
            return -1;
        }

        return getDisplayName().toLowerCase().compareTo(recipient.getDisplayName().toLowerCase());
    }


    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        // isInstance accepts o only when it is this object's class or a subclass of it; after
        // that, only the ids are compared.
        if (null != o && this.getClass().isInstance(o)) {
            if (o == this) {
                return true;
            }
            equal = this.getId() == ((TicketRecipient) o).getId();
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Uses the id directly, which matches equals comparing only ids.
        return mId;
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TicketRecipient{");
        stringBuilder.append("mId=").append(mId);
        stringBuilder.append(", mChatUsername='").append(mChatUsername).append('\'');
        stringBuilder.append(", mDisplayName='").append(mDisplayName).append('\'');
        stringBuilder.append(", mOrganization='").append(mOrganization).append('\'');
        stringBuilder.append(", mUserType=").append(mUserType);
        stringBuilder.append(", mRole='").append(mRole).append('\'');
        stringBuilder.append(", mOnlineState=").append(mOnlineState);
        // Prints the derived online flag next to the raw state and leaves out the groups list.
        stringBuilder.append(", mIsChatOnline=").append(isChatOnline() ? "true" : "false");
        stringBuilder.append(", mIsParticipating=").append(mIsParticipating);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }
}
