package com.talsatra.common.quickBlox.messages.ticketEvents;

import com.talsatra.common.chat.groupchat.ChatPermission;
import com.talsatra.common.chat.groupchat.ChatViewer;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Carries the updated group chat permissions.
 */
public class GroupChatPermissionEventChatMessage extends AbsTicketEventChatMessage implements Serializable{

    public static final String INTENT_FILTER_PERMISSION_CHANGE = "permission_change";

    /**
     * Gson matches this key exactly as written, so changing its spelling stops the flag from being
     * read.
     */
    @SerializedName("isInternalComminication")
    private boolean mIsInternalCommunication;

    @SerializedName("techPermission")
    private ChatPermission mTechPermission;

    @SerializedName("expertPermission")
    private ChatPermission mExpertPermission;

    /**
     * Keys are viewer ids as strings, because JSON object keys are strings.
     */
    @SerializedName("viewersList")
    private Map<String, ChatViewer> mViewerList;

    /**
     * Received instances come from AbsTicketEventChatMessage.fromJson, not from this constructor.
     */
    protected GroupChatPermissionEventChatMessage(EventType event) {
        super(event);
    }

    /**
     * @return the required permissions on the technician side.
     */
    public ChatPermission getTechPermission(){
        return mTechPermission;
    }

    /**
     * @return the required permissions on the Expert side.
     */
    public ChatPermission getExpertPermission(){
        return mExpertPermission;
    }

    /**
     * @return the latest viewers map, keyed by viewer id.
     */
    public Map<String, ChatViewer > getViewerList() {
        return mViewerList;
    }


    /**
     * Use this method to find the viewer by the viewer id.
     * @param viewerId The viewer user id
     * @return the chat viewer object. If couldn't find will return null.
     */
    @Nullable
    public ChatViewer getViewerById(int viewerId){
        // The map is null when the "viewersList" key is absent.
        if (mViewerList == null){
            return null;
        }
        // Looking up the int id directly would always miss, because the keys are strings.
        return mViewerList.get(String.valueOf(viewerId));
    }

    @Override
    public GroupChatPermissionEventChatMessage clone(Gson gson) {
        // Copies by a JSON round trip, so the clone's viewer map is a separate map.
        return gson.fromJson(gson.toJson(this), GroupChatPermissionEventChatMessage.class);
    }
}
