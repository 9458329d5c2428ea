/*
 * Holds a comment thread's id, room id, participant list and node uuid, filled by Gson from the
 * serialized names and passed between Android components as a Parcelable. The static createTicket
 * builds a Ticket either from this data or, when it is null, from a room id and the current user
 * alone. The Parcel write and read orders must match: long, string, list, string.
 */
package com.talsatra.common.communication.knowledgeServerInterface.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.utils.TicketUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class SpatialNodeCommentsData implements Parcelable{

	@SerializedName("id")
	private long mId;

	@SerializedName("roomId")
	private String mRoomId;

	@SerializedName("participateList")
	private List<Ticket.Participant> mParticipateList;

	@SerializedName("node_uuid")
	private String mNodeUuid;

	/**
	 * Stores the arguments as given, with no copying or null checks.
	 */
	public SpatialNodeCommentsData(long pId ,String pRoomId, List<Ticket.Participant> pParticipateList, String nodeUuid ) {
		mId = pId;
		mRoomId = pRoomId;
		mParticipateList = pParticipateList;
		mNodeUuid = nodeUuid;
	}

	public long getId() { return mId; }

	public String getRoomId() {
		return mRoomId;
	}

	public List<Ticket.Participant> getParticipateList() { return mParticipateList; }

	public String getNodeUuid() {
		return mNodeUuid;
	}

	public void setNodeUuid(String mNodeUuid) {
		this.mNodeUuid = mNodeUuid;
	}
	/*************CUSTOM METHODS*************/
	/**
	 * Create a new ticket based on params given
	 */
	public static Ticket createTicket(String roomId, @Nullable SpatialNodeCommentsData pSpatialNodeCommentsData) {
		// When data is given, its room id overrides the argument: createTicket("a", data with room
		// "b") builds a ticket for room "b".
		if(pSpatialNodeCommentsData != null) {
			roomId = pSpatialNodeCommentsData.getRoomId();
		}

		// With no data, the participants are a one-element immutable list holding the current user
		// as a SUPPORTEE owner; otherwise the data's own list is passed on.
		List<Ticket.Participant> participants = (pSpatialNodeCommentsData == null) ? Collections.singletonList(FBStateManager.getInstance().getCurrentUserAsTicketParticipant(GetUserDataResponse.UserTypes.SUPPORTEE, Ticket.Participant.ParticipantStates.OWNER)) : pSpatialNodeCommentsData.getParticipateList();
		Ticket ticket = new Ticket(0, roomId, participants);
		// The logged-in user may be absent from the participants; then it is null and no role is
		// changed.
		Ticket.Participant participantInfo = TicketUtils.getLoggedInUserAsParticipant(ticket);
		if (participantInfo != null) {
			participantInfo.setParticipantRole(GetUserDataResponse.UserTypes.SUPPORTEE);
		}
		return ticket;
	}

	/*************CUSTOM METHODS*************/

	/*************JAVA METHODS*************/
	@Override
	public String toString() {
		return "SpatialNodeCommentsData{" +
				"mId=" + mId +
				", mRoomId='" + mRoomId + '\'' +
				", mParticipateList=" + mParticipateList +
				", mNodeUuid='" + mNodeUuid + '\'' +
				'}';
	}
	/*************JAVA METHODS*************/

	/*************PARCELABLE METHODS*************/
	@Override
	public int describeContents() {
		// Zero flags no special contents such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor below; changing one side alone misreads
		// every later field.
		dest.writeLong(this.mId);
		dest.writeString(this.mRoomId);
		dest.writeList(this.mParticipateList);
		dest.writeString(this.mNodeUuid);
	}

	protected SpatialNodeCommentsData(Parcel in) {
		this.mId = in.readLong();
		this.mRoomId = in.readString();
		// readList appends into an existing list, so an empty one is made first; the class loader
		// lets the Participant entries be rebuilt.
		this.mParticipateList = new ArrayList<Ticket.Participant>();
		in.readList(this.mParticipateList, Ticket.Participant.class.getClassLoader());
		this.mNodeUuid = in.readString();
	}

	/**
	 * Android uses this CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SpatialNodeCommentsData> CREATOR = new Parcelable.Creator<SpatialNodeCommentsData>() {
		@Override
		public SpatialNodeCommentsData createFromParcel(Parcel source) {
			return new SpatialNodeCommentsData(source);
		}

		@Override
		public SpatialNodeCommentsData[] newArray(int size) {
			return new SpatialNodeCommentsData[size];
		}
	};
	/*************PARCELABLE METHODS*************/

}
