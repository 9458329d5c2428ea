/*
 * Holds one ticket as an entity that Gson fills from server JSON through the annotated fields and
 * that is also Java-Serializable, plus per-participant, creator and call-credential nested types.
 * The transient counters and the loading status are local state, changed through setters,
 * increments and copyMessagesCounts. Identity is the ticket id alone (equals, hashCode,
 * getHolderId, getItemId), while the natural order is by creation time, newest first, and a static
 * comparator orders by last message time. Tickets made offline get an id from a static counter
 * seeded once from the database, and isCreated treats only non-negative ids as created.
 */
package com.talsatra.common.communication.ticketServerInterface.responses;

import android.text.TextUtils;

import com.talsatra.common.communication.enums.OnlineState;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.TicketUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This entity class represents a ticket (case).
 */
@SuppressWarnings("SpellCheckingInspection")
public class Ticket implements Serializable, Comparable<Ticket>, CustomFieldsHolder, WorkboxListItem {

    public static final String VERSION = "v1";
    /**
     * Ascending by last message time; the long difference is reduced to -1, 0 or 1 instead of
     * being cast to int, which could truncate, e.g. times 1000 and 2500 give -1500, so -1.
     */
    public static Comparator<Ticket> msLastMessageTimeComparator = (t1, t2) -> {
        long compare = t1.getLastMessageTime() - t2.getLastMessageTime();
        if (compare < 0) {
            return -1;
        } else if (compare > 0) {
            return 1;
        } else {
            return 0;
        }
    };
    /**
     * Shared by every Ticket in the process; 0 means not yet seeded, so generateTicketTempId asks
     * the database for a starting value.
     */
    private static int msTicketTempIDGen = 0;
    @SerializedName("fields")
    private List<BaseField> mFields;
    /**
     * Read by getUnreadMessageCount through TicketUtils, which picks the current user's entry from
     * this map.
     */
    @SerializedName("unreadMap")
    private Map<String, Integer> mUnreadMap;
    private boolean mReadOnly = false;
    /**
     * Has no SerializedName and is not transient, so Gson maps it under the field name; only the
     * no-arg and offline constructors set it, the others leave it null.
     */
    private LoadingStatus mLoadingStatus;
    @SerializedName("ticketId")
    private int mTicketId;
    @SerializedName("roomId")
    private String mRoomId;
    @SerializedName("eventsRoomId")
    private String mEventsRoomId;
    @SerializedName("privateChannels")
    private boolean mIsPrivateChannels;
    @SerializedName("participateList")
    private List<Participant> mParticipateList;
    @SerializedName("status")
    private Status mStatus;
    @SerializedName("createdBy")
    private Creator mCreator;
    @SerializedName("createdAt")
    private long mCreatedAt;
    @SerializedName("assignedAt")
    private long mAssignedAt;
    @SerializedName("closedAt")
    private long mClosedAt;
    @SerializedName("tokBoxCredentials")
    private TokBoxCredentials mTokBoxCredentials;
    @SerializedName("messageCount")
    private int mMessageCount;
    /**
     * Transient, so neither Java serialization nor Gson's defaults carry these three counters;
     * they are set only by the long constructor, setters, increments and copyMessagesCounts.
     */
    private transient int mSeenMessageCount;
    private transient int mDiagramsCount;
    private transient int mSeenDiagramsCount;
    @SerializedName("lastUpdate")
    private long mLastMessageTime;
    /**
     * Cached value that getUnreadMessageCount overwrites whenever the unread map yields a count
     * for the current user.
     */
    private long mUnreadMessageCount;
    @SerializedName("possibleParticipants")
    private List<String> mPossibleParticipants;
    @SerializedName("ticketType")
    private Type mType;
    @SerializedName("groupChat")
    private boolean mInBrainStorm;
    @SerializedName("deviceTicket")
    private boolean mDeviceUserTicket;
    @SerializedName("procedures")
    private List<TicketTask> mTicketTasks;
    @SerializedName("duration")
    private long mDuration;
    @SerializedName("proceduresCount")
    private int mProceduresCount;
    @SerializedName("deletedMessages")
    private List<String> mDeletedMessages;
    @SerializedName("deleted_messages_update_time")
    private long mDeletedMessagesServerUpdateTime;
    /**
     * Kept apart from the server time above so that local and server changes to the deleted list
     * each have their own timestamp.
     */
    @SerializedName("mDeletedMessagesLocalUpdateTime")
    private long mDeletedMessagesLocalUpdateTime;
    @SerializedName("local_ticket_offline_sync_required")
    private boolean mTicketOfflineSyncRequired;

    /**
     * Gson uses a no-arg constructor when one exists, so a parsed ticket starts as NONE unless the
     * JSON carries a loading status.
     */
    public Ticket() {
        this.mLoadingStatus = LoadingStatus.NONE;
    }

    /**
     * Leaves the loading status null, and isInLoadingState treats null as loading because it only
     * checks for NONE.
     */
    public Ticket(int ticketId) {
        this.mTicketId = ticketId;
    }

    @SuppressWarnings({"checkstyle:NeedBraces", "checkstyle:npathcomplexity"})
    public Ticket(int ticketId, String roomId, String eventsRoomId, boolean isPrivateChannels,
                  List<Participant> participateList, Status status, LoadingStatus loadingStatus,
                  Creator creator, long createdAt, long assignedAt, long closedAt, TokBoxCredentials tokBoxCredentials,
                  int messageCount, int seenMessageCount, int diagramsCount, int seenDiagramsCount,
                  long lastMessageTime, long unreadMessageCount, List<String> possibleParticipants,
                  String ticketType, boolean inBrainStorm, boolean deviceUserTicket,
                  List<TicketTask> ticketTasks, long duration, int proceduresCount,
                  List<String> deletedMessages, long deleted_messages_update_time, long local_deleted_messages_update_time,
                  boolean local_ticket_offline_sync_required) {
        this.mTicketId = ticketId;
        this.mRoomId = roomId;
        this.mEventsRoomId = eventsRoomId;
        this.mIsPrivateChannels = isPrivateChannels;
        this.mParticipateList = participateList;
        this.mStatus = status;
        this.mLoadingStatus = loadingStatus;
        this.mCreator = creator;
        this.mCreatedAt = createdAt;
        this.mAssignedAt = assignedAt;
        this.mClosedAt = closedAt;
        this.mTokBoxCredentials = tokBoxCredentials;
        this.mMessageCount = messageCount;
        this.mSeenMessageCount = seenMessageCount;
        this.mDiagramsCount = diagramsCount;
        this.mSeenDiagramsCount = seenDiagramsCount;
        this.mLastMessageTime = lastMessageTime;
        this.mUnreadMessageCount = unreadMessageCount;
        this.mPossibleParticipants = possibleParticipants;
        // A null or empty type leaves mType null, which getTypeString turns into ""; a name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        if (!TextUtils.isEmpty(ticketType)) {
            this.mType = Type.valueOf(ticketType);
        }
        this.mInBrainStorm = inBrainStorm;
        this.mDeviceUserTicket = deviceUserTicket;
        this.mTicketTasks = ticketTasks;
        this.mDuration = duration;
        this.mProceduresCount = proceduresCount;
        this.mDeletedMessages = deletedMessages;
        this.mDeletedMessagesServerUpdateTime = deleted_messages_update_time;
        this.mDeletedMessagesLocalUpdateTime = local_deleted_messages_update_time;
        this.mTicketOfflineSyncRequired = local_ticket_offline_sync_required;
    }

    /**
     * As with the id-only constructor, the loading status stays null here.
     */
    public Ticket(int ticketId, String roomId, List<Participant> participateList) {
        this.mTicketId = ticketId;
        this.mRoomId = roomId;
        this.mParticipateList = participateList;
    }

    /**
     * Builds a ticket made locally: a temporary id from the shared counter, REPORTED status and
     * CREATING loading status until the server confirms it.
     */
    public Ticket(long createdAt, int userID, String userDisplayName) {

        mTicketId = generateTicketTempId();
        mStatus = Status.REPORTED;
        mLoadingStatus = LoadingStatus.CREATING;
        mCreatedAt = createdAt;
        mCreator = new Creator(userID, userDisplayName);
    }

    public TokBoxCredentials getTokBoxCredentials() {
        return mTokBoxCredentials;
    }

    public int getTicketId() {
        return mTicketId;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getEventsRoomId() {
        return mEventsRoomId;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Any status other than CLOSED counts as active, including null.
     */
    public boolean isActive() {
        return mStatus != Status.CLOSED;
    }

    public long getLastMessageTime() {
        return mLastMessageTime;
    }

    public void setLastMessageTime(long lastMessageTime) {
        this.mLastMessageTime = lastMessageTime;
    }

    /**
     * TicketUtils returns -1 when the map gives no count for the current user; the cached value is
     * then kept, otherwise it is replaced, e.g. cache 3 and map entry 5 store and return 5.
     */
    public long getUnreadMessageCount() {
        int messagesForUser = TicketUtils.getUnreadMessagesByCurrentUser(mUnreadMap);
        if (messagesForUser != -1) {
            mUnreadMessageCount = messagesForUser;
        }
        return mUnreadMessageCount;
    }

    public void setUnreadMessageCount(long unreadMessageCount) {
        this.mUnreadMessageCount = unreadMessageCount;
    }

    /**
     * Only changes the cache, so the next getUnreadMessageCount may overwrite it from the unread
     * map.
     */
    public void incrementUnreadMessageCount() {
        this.mUnreadMessageCount += 1;
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public LoadingStatus getLoadingStatus() {
        return mLoadingStatus;
    }

    public void setLoadingStatus(LoadingStatus loadingStatus) {
        this.mLoadingStatus = loadingStatus;
    }

    public long getAssignedAt() {
        return mAssignedAt;
    }

    public long getClosedAt() {
        return mClosedAt;
    }

    public void setClosedAt(long closedAt) {
        this.mClosedAt = closedAt;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        this.mMessageCount = messageCount;
    }

    public int getSeenMessageCount() {
        return mSeenMessageCount;
    }

    public void setSeenMessageCount(int seenMessageCount) {
        this.mSeenMessageCount = seenMessageCount;
    }

    public void incrementMessageCount() {
        mMessageCount++;
    }

    public void incrementSeenMessageCount() {
        mSeenMessageCount++;
    }

    /**
     * Total minus seen, e.g. 10 messages with 7 seen give 3; if the seen count exceeds the total
     * the result is negative.
     */
    public int getUnSeenMessageCount() {
        return mMessageCount - mSeenMessageCount;
    }

    public int getDiagramsCount() {
        return mDiagramsCount;
    }

    public void setDiagramsCount(int diagramsCount) {
        this.mDiagramsCount = diagramsCount;
    }

    public int getSeenDiagramsCount() {
        return mSeenDiagramsCount;
    }

    public void setSeenDiagramsCount(int seenDiagramsCount) {
        this.mSeenDiagramsCount = seenDiagramsCount;
    }

    public void incrementDiagramsCount() {
        mDiagramsCount++;
    }

    public void incrementSeenDiagramsCount() {
        mSeenDiagramsCount++;
    }

    /**
     * Same rule as for messages: 4 diagrams with 1 seen give 3.
     */
    public int getUnSeenDiagramsCount() {
        return mDiagramsCount - mSeenDiagramsCount;
    }

    public boolean isInBrainStorm() {
        return mInBrainStorm;
    }

    public boolean isDeviceUserTicket() {
        return mDeviceUserTicket;
    }

    public List<TicketTask> getTicketTasks() {
        return mTicketTasks;
    }

    public int getProceduresCount() {
        return mProceduresCount;
    }

    public void setProceduresCount(int proceduresCount) {
        this.mProceduresCount = proceduresCount;
    }

    /**
     * Adds the amount as given, so a negative amount lowers the count.
     */
    public void increaseProceduresCount(int amount) {
        this.mProceduresCount += amount;
    }

    public void decrementProceduresCount() {
        mProceduresCount--;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long callDuration) {
        mDuration = callDuration;
    }

    /**
     * Creates and stores an empty list when none is set, so callers can add to the result and the
     * ticket keeps the change.
     */
    public List<String> getDeletedMessages() {
        if (mDeletedMessages == null) {
            mDeletedMessages = new ArrayList<>();
        }
        return mDeletedMessages;
    }

    public void setDeletedMessages(List<String> mDeletedMessages) {
        this.mDeletedMessages = mDeletedMessages;
    }

    public long getDeletedMessagesServerUpdateTime() {
        return mDeletedMessagesServerUpdateTime;
    }

    /**
     * Despite the name, this sets the server time read by getDeletedMessagesServerUpdateTime.
     */
    public void setDeletedMessagesUpdateTime(long mDeletedMessagesUpdateTime) {
        this.mDeletedMessagesServerUpdateTime = mDeletedMessagesUpdateTime;
    }

    public long getDeletedMessagesLocalUpdateTime() {
        return mDeletedMessagesLocalUpdateTime;
    }

    public void setDeletedMessagesLocalUpdateTime(long mDeletedMessagesLocalUpdateTime) {
        this.mDeletedMessagesLocalUpdateTime = mDeletedMessagesLocalUpdateTime;
    }

    public boolean isTicketOfflineSyncRequired() {
        return mTicketOfflineSyncRequired;
    }

    public void setTicketOfflineSyncRequired(boolean ticketOfflineSyncRequired) {
        mTicketOfflineSyncRequired = ticketOfflineSyncRequired;
    }

    @Override
    public int getHolderId() {
        return getTicketId();
    }

    @Override
    public List<BaseField> getFields() {
        return this.mFields;
    }

    @Override
    public void setFields(List<BaseField> fields) {
        this.mFields = fields;
    }

    /**
     * Returns the value of the first field typed "ASSET", cast to KnowledgeAsset; null when there
     * are no fields or none match.
     */
    @Nullable
    public KnowledgeAsset getAsset() {
        if (mFields != null) {
            for (BaseField baseField : mFields) {
                if (baseField.getType().equals("ASSET")) {
                    return (KnowledgeAsset) baseField.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String getCreatedBy() {
        // Needs a creator; a ticket built without one cannot answer this.
        return getCreator().getParticipateDisplayName();
    }

    @Override
    public long getCreatedOn() {
        return getCreatedAt();
    }

    /**
     * Linear search; the first field with the id wins, and null is returned when fields are unset
     * or none match.
     */
    public BaseField getFieldById(long fieldId) {
        if (this.mFields != null) {
            for (BaseField field : this.mFields) {
                if (field.getId() == fieldId) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * True for every status except NONE, including null.
     */
    public boolean isInLoadingState() {
        return mLoadingStatus != LoadingStatus.NONE;
    }

    /**
     * Temporary ids from generateTicketTempId count as created only if they are non-negative.
     */
    public boolean isCreated() {
        return mTicketId >= 0;
    }

    public String getTicketIdAsTitle() {
        return TicketUtils.getTicketIdAsTitle(mTicketId);
    }

    /**
     * Counts participants whose state is not HISTORY_USER, so a null state also counts; more than
     * one means someone besides the connected user, e.g. three participants with one history user
     * give 2, so true.
     */
    public boolean hasOtherPresentParticipantsOtherThanConnectedUser() {
        if (mParticipateList == null) {
            return false;
        } else {
            int counter = 0;

            for (Participant participant : mParticipateList) {
                if (participant.getParticipantState() != Participant.ParticipantStates.HISTORY_USER) {
                    counter++;
                }
            }

            return counter > 1; // "1" is the present connected user
        }
    }

    /**
     * With a null list the fields come from TicketUtils.getCustomFields; an empty list passes.
     */
    public boolean isAllMandatoryFieldsAreFilled(int ticketLoadingState, List<Field> customFields) {
        List<Field> fieldsToCheck;

        if (customFields == null) {
            fieldsToCheck = TicketUtils.getCustomFields(this);
        } else {
            fieldsToCheck = customFields;
        }

        for (Field field : fieldsToCheck) {

            String mandatory = field.getMandatory();
            boolean isFieldValueMissing = TicketUtils.isFieldValueMissing(field);

            // States 1 and 2 check only fields mandatory on creation, state 3 also checks those
            // mandatory on close, and any other state passes, e.g. a missing MANDATORY_ON_CLOSE
            // field fails only in state 3.
            if (ticketLoadingState == 1 || ticketLoadingState == 2) {
                if (JavaUtils.equals(mandatory, "MANDATORY_ON_CREATION") && isFieldValueMissing) {
                    return false;
                }
            } else if (ticketLoadingState == 3) {
                if ((mandatory.equals("MANDATORY_ON_CREATION") ||
                        mandatory.equals("MANDATORY_ON_CLOSE")) &&
                        isFieldValueMissing) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * First participant with the id, or null when the list is unset or has no match.
     */
    public Participant getParticipantById(int participantId) {
        if (mParticipateList != null) {
            for (Participant participant : mParticipateList) {
                if (participant.getId() == participantId) {
                    return participant;
                }
            }
        }
        return null;
    }

    /**
     * Static linear search over the given collection, which must not be null; returns null when no
     * ticket has the id.
     */
    public static Ticket getTicketByID(int mTicketID, Collection<Ticket> in_tickets) {
        for (Ticket ticket : in_tickets) {
            if (ticket.getTicketId() == mTicketID) {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Returns "" rather than null when the participant is not found.
     */
    public String getParticipantDisplayName(int participantId) {
        if (mParticipateList != null) {
            for (Participant participant : mParticipateList) {
                if (participantId == participant.getId()) {
                    return participant.getDisplayName();
                }
            }
        }
        return "";
    }

    /**
     * Needs a non-null creator, as with getCreatedBy.
     */
    public int getCreatorId() {
        return mCreator.getId();
    }

    @Override
    public long getCreationTime() {
        return mCreatedAt;
    }

    /**
     * Creates and stores an empty list when unset, so additions stay in the ticket.
     */
    public List<Participant> getParticipateList() {
        if (mParticipateList == null) {
            mParticipateList = new ArrayList<>();
        }
        return mParticipateList;
    }

    public void setParticipateList(List<Participant> in_participateList) {
        mParticipateList = in_participateList;
    }

    public boolean isPrivateChannels() {
        return mIsPrivateChannels;
    }

    public Creator getCreator() {
        return mCreator;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Based on the stored count, not on the size of the task list.
     */
    public boolean hasTasks() {
        return mProceduresCount > 0;
    }

    /**
     * Of all loading statuses only DENYING counts; null gives false.
     */
    public boolean isInRemovalProcessState() {
        if (getLoadingStatus() != null) {
            switch (getLoadingStatus()) {
                case DENYING:
                    return true;
            }
        }

        return false;
    }

    /**
     * Copies the four message and diagram counters and leaves the unread count alone.
     */
    public void copyMessagesCounts(Ticket returnedTicket) {
        setMessageCount(returnedTicket.getMessageCount());
        setSeenMessageCount(returnedTicket.getSeenMessageCount());
        setDiagramsCount(returnedTicket.getDiagramsCount());
        setSeenDiagramsCount(returnedTicket.getSeenDiagramsCount());
    }

    @Override
    public long getLastActiveAt() {
        return getLastMessageTime();
    }

    /**
     * Decided by the first participant with the id; false when the list is unset or the id is
     * absent.
     */
    public boolean isHistoryUser(int userProfileId) {
        if (mParticipateList == null) {
            return false;
        }

        for (Participant participant : mParticipateList) {
            if (participant.getId() == userProfileId) {
                return participant.getParticipantState() == Participant.ParticipantStates.HISTORY_USER;
            }
        }

        return false;
    }

    public String getTypeString() {
        return mType == null ? "" : mType.name();
    }

    public Type getType() {
        return mType;
    }

    @Override
    public boolean isMemo() {
        return mType == Type.MEMO;
    }

    /**
     * Memos cannot be reopened; every other type, including a null type, can.
     */
    @Override
    public boolean getCanBeReopened() {
        if (this.isMemo()) { // memo CAN'T be reopened
            return false;
        }
        return true; // other Tickets CAN be reopened
    }

    /**
     * @return true - in case the loading status of the ticket is "acquiring".
     */
    public boolean isAcquiring() {
        // A null loading status is not acquiring.
        if (mLoadingStatus == null) {
            return false;
        }
        // Both ACQUIRING and ACQUIRING_OWNERSHIP count; every other status, including
        // ACQUIRING_VIEWER, does not.
        switch (mLoadingStatus) {
            case ACQUIRING:
            case ACQUIRING_OWNERSHIP:
                return true;

            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "Ticket{" +
                "mTicketId=" + mTicketId +
                ", mStatus=" + mStatus +
                ", mType=" + mType +
                '}';
    }

    /**
     * Equal only for the exact same class and ticket id, matching hashCode; compareTo uses
     * creation time, so it can return 0 for tickets this method treats as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (getTicketId() != ((Ticket) o).getTicketId()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return getTicketId();
    }

    @Override
    public int compareTo(Ticket another) {
        // Reversed subtraction gives newest first, e.g. this created at 100 and the other at 200
        // give 100, so 1 and this sorts after the newer ticket.
        long compare = another.getCreationTime() - getCreationTime();
        if (compare < 0) {
            return -1;
        } else if (compare > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        mReadOnly = readOnly;
    }

    public List<String> getPossibleParticipants() {
        if (mPossibleParticipants == null) {
            mPossibleParticipants = new ArrayList<>();
        }
        return mPossibleParticipants;
    }

    public void setPossibleParticipants(ArrayList<String> mPossibleParticipants) {
        this.mPossibleParticipants = mPossibleParticipants;
    }

    /**
     * Returns a unique temporary ID for an offline ticket.
     *
     * @return offline ticket ID.
     */
    public static int generateTicketTempId() {
        // Seeds from the database only while the counter is 0, then returns the current value and
        // decrements, e.g. seed S returns S and leaves S-1; a counter that reaches 0 is seeded
        // again.
        if (msTicketTempIDGen == 0) {
            msTicketTempIDGen = DataBaseManager.getInstance().generateTempTicketId();
        }
        return msTicketTempIDGen--;
    }

    @Override
    public int getItemId() {
        return getTicketId();
    }

    @Override
    public int getUnreadMessagesCount() {
        // Narrows the long unread count to int.
        return (int) getUnreadMessageCount();
    }

    @Override
    public String getTitle() {
        return TicketUtils.getTicketParticipantDisplayName(this);
    }

    @Override
    public String getDescription() {
        // Uses only the second element of the pair TicketUtils returns.
        return TicketUtils.getDisplayedDescription(this).second;
    }

    @Override
    public boolean isIncomingRequest() {
        return TicketUtils.isIncomingRequest(this);
    }

    @Override
    public boolean isOutgoingRequest() {
        // Outgoing means still REPORTED while the logged-in user is present in the ticket.
        return this.getStatus() == Ticket.Status.REPORTED && TicketUtils.isLoggedInUserPresentInTicket(this);
    }

    public static enum Type {
        MEMO,
        STANDARD;
    }

    /**
     * NONE is the idle state; isInLoadingState, isAcquiring and isInRemovalProcessState each test
     * this value.
     */
    public static enum LoadingStatus {
        NONE,
        CREATING,
        CLOSING,
        REOPENING,
        REASSIGNING,
        CHANGING_OWNERSHIP,
        DENYING,
        ACQUIRING,
        ACQUIRING_OWNERSHIP,
        UPDATING_DETAILS,
        MEMO_INVITING_EXPERTS,
        LEAVING_GROUP,
        ACQUIRING_VIEWER,;
    }

    public static enum Status {
        REPORTED,
        ASSIGNED,
        CLOSED;
    }

    /**
     * Ticket Participant entity class
     */
    public static class Participant implements Serializable {
        /**
         * The JSON keys carry the "participate" prefix while the Java names vary; only the
         * SerializedName values have to match the server.
         */
        @SerializedName("participateId")
        private int mParticipateId;
        @SerializedName("participateChatId")
        private String mParticipateChatId;
        @SerializedName("participateDisplayName")
        private String mDisplayName;
        @SerializedName("participateUsername")
        private String mUsername;
        @SerializedName("glassesInUse")
        private boolean mIsGlassesInUse;
        @SerializedName("onlineState")
        private OnlineState mOnlineState;
        @SerializedName("participateType")
        private GetUserDataResponse.UserTypes mParticipantRole;
        @SerializedName("participateState")
        private ParticipantStates mParticipantState;
        @SerializedName("phoneNumber")
        private String mPhoneNumber;

        public Participant(int mId, String mChatID,
                           String mDisplayName, String mUserName,
                           boolean mIsGlassesInUse, OnlineState mOnlineState, GetUserDataResponse.UserTypes mParticipantRole,
                           ParticipantStates mParticipantState, String phoneNumber) {
            this.mParticipateId = mId;
            this.mParticipateChatId = mChatID;
            this.mDisplayName = mDisplayName;
            this.mUsername = mUserName;
            this.mIsGlassesInUse = mIsGlassesInUse;
            this.mOnlineState = mOnlineState;
            this.mParticipantRole = mParticipantRole;
            this.mParticipantState = mParticipantState;
            this.mPhoneNumber = phoneNumber;
        }

        public void setPhoneNumber(String mPhoneNumber) {
            this.mPhoneNumber = mPhoneNumber;
        }

        public String getParticipateChatId() {
            return mParticipateChatId;
        }

        /**
         * True for any non-null phone number, even an empty one, while getPhoneNumber turns null
         * into "".
         */
        public boolean isRequestedCall() {
            return mPhoneNumber != null;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getUsername() {
            return mUsername;
        }

        public void setUsername(String participantUsername) {
            mUsername = participantUsername;
        }

        public int getId() {
            return mParticipateId;
        }

        public boolean isGlassesInUse() {
            return mIsGlassesInUse;
        }

        public ParticipantStates getParticipantState() {
            return mParticipantState;
        }

        public String getPhoneNumber() {
            return mPhoneNumber == null ? "" : mPhoneNumber;
        }

        public void setParticipantRole(GetUserDataResponse.UserTypes participantRole) {
            mParticipantRole = participantRole;
        }

        public GetUserDataResponse.UserTypes getRole() {
            return mParticipantRole;
        }

        public void setParticipantState(ParticipantStates participantState) {
            mParticipantState = participantState;
        }

        public static enum ParticipantStates {
            PRESENT,
            END_USER_PRESENT,
            OWNER,
            HISTORY_USER,
            REQUESTED,
            OWNER_CHANGE_REQUESTED,
            END_USER_REQUESTED;
        }

        public void setDisplayName(String displayName) {
            mDisplayName = displayName;
        }
    }

    /**
     * Ticket Creator entity class
     */
    public static class Creator implements Serializable {
        /**
         * Uses the same id and display-name keys as Participant.
         */
        @SerializedName("participateId")
        private int mParticipateId;
        @SerializedName("participateDisplayName")
        private String mParticipateDisplayName;

        public Creator(int mParticipateId, String mParticipateDisplayName) {
            this.mParticipateId = mParticipateId;
            this.mParticipateDisplayName = mParticipateDisplayName;
        }

        public int getId() {
            return mParticipateId;
        }

        public String getParticipateDisplayName() {
            return mParticipateDisplayName;
        }
    }

    /**
     * Non-static, so each instance is tied to an enclosing Ticket; it has no constructor or
     * setters, so its values come only from deserialization.
     */
    public class TokBoxCredentials implements Serializable {
        @SerializedName("tokBoxSessionId")
        private String mSessionId;
        @SerializedName("tokBoxToken")
        private String mToken;

        public String getSessionId() {
            return mSessionId;
        }

        public String getToken() {
            return mToken;
        }
    }
}
