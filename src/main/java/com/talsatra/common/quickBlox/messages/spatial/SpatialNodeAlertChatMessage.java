/*
 * Chat message that carries a spatial node alert flag and the display name of the user who built
 * it. Gson writes them under alert_state and user_name, and clone copies the message through that
 * same JSON form.
 */
package com.talsatra.common.quickBlox.messages.spatial;

import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SpatialNodeAlertChatMessage extends AbsUserChatMessage {

	@SerializedName("alert_state")
	private boolean mAlertState;
	@SerializedName("user_name")
	private String mUsername;
	
	public SpatialNodeAlertChatMessage(boolean alertState) {
		super(MessageType.SpatialNodeAlert, 0);

		mAlertState = alertState;
		// The name is read once from FBStateManager's user data while the message is built, so
		// later changes to the display name do not reach this message.
		mUsername = FBStateManager.getInstance().getUserData().getUserDisplayName();
	}

	
	public boolean isAlertState() {
		return mAlertState;
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	@Override
	public boolean searchText(String searchTerm) {
		// Never matches a search term, so alert messages do not turn up in text searches.
		return false;
	}

	@Override
	public AbsChatMessage clone(Gson gson) {
		// Builds a new instance by writing this message to JSON and reading it back with the given
		// Gson, so the copy holds exactly what Gson serializes.
		return gson.fromJson(gson.toJson(this), SpatialNodeAlertChatMessage.class);
	}
}
