/*
 * Base chat message type and JSON dispatcher. The static fromJson methods first parse the text
 * into this base class to read message_type. They then parse the same text again into the matching
 * concrete subclass; a control message instead goes to a family chosen by control_message_type.
 * JSON without a message type is handled by its push type, which can give a session control
 * message, post a ticket-closed event, or return null. Instances carry the fields shared by every
 * message, most under SerializedName keys. They also offer counting of incoming messages, cloning
 * by a JSON round trip, and equality by the QB id.
 */
package com.talsatra.common.quickBlox.messages;

import android.text.TextUtils;

import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.user.device_user.DeviceTicketClosedEvent;
import com.talsatra.common.communication.enums.ControlMessageType;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.ticketServerInterface.TicketRequestManager;
import com.talsatra.common.communication.ticketServerInterface.requests.DeviceDetails;
import com.talsatra.common.entities.ChatMsgMetaData;
import com.talsatra.common.entities.PushObject;
import com.talsatra.common.quickBlox.messages.control.BaseControlChatMessage;
import com.talsatra.common.quickBlox.messages.control.appswitch.BaseAppSwitchControlMessage;
import com.talsatra.common.quickBlox.messages.control.call_session.SessionControlChatMessage;
import com.talsatra.common.quickBlox.messages.control.call_session.TicketInfoContainer;
import com.talsatra.common.quickBlox.messages.control.cosmic.BaseCosmicControlMessage;
import com.talsatra.common.quickBlox.messages.control.logic.BaseLogicControlMessage;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.quickBlox.messages.image.DiagramChatMessage;
import com.talsatra.common.quickBlox.messages.image.HQImageChatMessage;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.spatial.SpatialNodeAlertChatMessage;
import com.talsatra.common.quickBlox.messages.system.SystemChatMessage;
import com.talsatra.common.quickBlox.messages.ticketEvents.AbsTicketEventChatMessage;
import com.talsatra.common.quickBlox.messages.ticket_procedure.ProcedureStateChatMessage;
import com.talsatra.common.utils.DateUtils;
import com.talsatra.common.utils.Log;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * everything is JSON object, by this class you can convert JSON to an of-type message
 *
 */
public class AbsChatMessage extends PushObject
{
    private static final String LOG_TAG = AbsChatMessage.class.getSimpleName();

    /*
     *  if those are changed then also change MessageType.fromID()
     */
    public final static int IMAGE_TYPE_ID = 0;
    /**
     * These IDs are what MessageType stores; fromID maps them back. IDs 17 to 27 belong to no
     * MessageType constant, so fromID returns Ping for them.
     */
    public final static int VIDEO_TYPE_ID = 1;
	public final static int TEXT_TYPE_ID = 2;
	public final static int PDF_TYPE_ID = 3;
	public final static int AUDIO_TYPE_ID = 4;
	public final static int DOCUMENT_TYPE_ID = 5;
	public final static int CONTROL_TYPE_ID = 6;
	public final static int PREDEFINED_TYPE_ID = 7;
	public final static int SYSTEM_TYPE_ID = 8;
    public final static int SYSTEM_DATE_TYPE_ID = 9;
    public final static int DIAGRAM_TYPE_ID = 10;
    public final static int PING_TYPE_ID = 11;
    public final static int HQ_IMAGE_TYPE_ID = 12;
    public final static int TICKET_EVENT_TYPE_ID = 13;
    public final static int QR_READER_TYPE_ID = 14;
    public final static int CALL_SESSION_TYPE_ID = 15;
    public final static int PROCEDURE_STATE_EVENT_TYPE_ID = 16;
    public final static int PROCEDURE_TEXT_INPUT_ACTION_TYPE_ID = 17;
    public final static int PROCEDURE_SCAN_QR_ACTION_TYPE_ID = 18;
	public final static int PROCEDURE_SELECT_OPTION_ACTION_TYPE_ID = 19;
	public final static int PROCEDURE_CHECKBOX_ACTION_TYPE_ID = 20;
	public final static int PROCEDURE_TAKE_IMAGE_ACTION_TYPE_ID = 21;
    public final static int PROCEDURE_RECORD_VIDEO_ACTION_TYPE_ID = 22;
    public final static int PROCEDURE_SIGNATURE_ACTION_TYPE_ID = 23;
    public final static int PROCEDURE_STEP_EVENT_TYPE_ID = 24;
    public final static int PROCEDURE_FORWARD_EVENT_TYPE_ID = 25;
    public final static int PROCEDURE_FINISH_EVENT_TYPE_ID = 26;
    public final static int PROCEDURE_STEP_START_TYPE_ID = 27;
    public static final int SPATIAL_NODE_ALERT = 28;

    //---------------------------------------------------------------------------------------------


	public enum MessageType
	{
		Image(IMAGE_TYPE_ID),
		Video(VIDEO_TYPE_ID),
		Text(TEXT_TYPE_ID),
		PDF(PDF_TYPE_ID),
		DOCUMENT(DOCUMENT_TYPE_ID),
		AUDIO(AUDIO_TYPE_ID),
        Control(CONTROL_TYPE_ID),
        Predefined(PREDEFINED_TYPE_ID),
        System(SYSTEM_TYPE_ID),
        SYSTEM_DATE(SYSTEM_DATE_TYPE_ID),
        Diagram(DIAGRAM_TYPE_ID),
        Ping(PING_TYPE_ID),
        HQImage(HQ_IMAGE_TYPE_ID),
        TicketEvent(TICKET_EVENT_TYPE_ID),
        QRMessage(QR_READER_TYPE_ID),
        CallSession(CALL_SESSION_TYPE_ID),
        ProcedureState(PROCEDURE_STATE_EVENT_TYPE_ID),
        /**
         * The enum constants carry no SerializedName, so with default Gson settings message_type
         * holds the constant name, such as "Text", not the numeric ID.
         */
        SpatialNodeAlert(SPATIAL_NODE_ALERT);

        private int type;

        MessageType(int messageType)
        {
            type = messageType;
        }

		public int getId()
		{
			return type;
		}



		/**
		 * True only for Image, HQImage and Diagram.
		 */
		public static boolean isImageMessageType(MessageType imageType)
		{
			return (imageType == Image || imageType == HQImage || imageType == Diagram);
		}

	    /**
	     * Example: fromID(12) returns HQImage, while fromID(17) or fromID(-1) reaches the default
	     * branch and returns Ping.
	     */
	    public static MessageType fromID(int typeID)
        {

            switch (typeID)
            {
                case IMAGE_TYPE_ID:
                    return Image;
                case VIDEO_TYPE_ID:
                    return Video;
                case TEXT_TYPE_ID:
                    return Text;
                case PDF_TYPE_ID:
                    return PDF;
                case DOCUMENT_TYPE_ID:
                    return DOCUMENT;
                case AUDIO_TYPE_ID:
                    return AUDIO;
                case CONTROL_TYPE_ID:
                    return Control;
                case PREDEFINED_TYPE_ID:
                    return Predefined;
                case SYSTEM_TYPE_ID:
                    return System;
                case SYSTEM_DATE_TYPE_ID:
                    return SYSTEM_DATE;
                case DIAGRAM_TYPE_ID:
                    return Diagram;
                case HQ_IMAGE_TYPE_ID:
                    return HQImage;
                case TICKET_EVENT_TYPE_ID:
                    return TicketEvent;
                case QR_READER_TYPE_ID:
                    return QRMessage;
                case CALL_SESSION_TYPE_ID:
                    return CallSession;

                case PROCEDURE_STATE_EVENT_TYPE_ID:
                    return ProcedureState;

                case SPATIAL_NODE_ALERT:
                    return SpatialNodeAlert;

                case PING_TYPE_ID:
                default:
                    // unknown ids fall back to Ping
                    return Ping;
            }
        }

    }

    //---------------------------------------------------------------------------------------------

    @SerializedName("send_status")
    private MessageSendStatus   mSendStatus;
    @SerializedName("message_type")
    private MessageType         mMessageType;
    @SerializedName("control_message_type")
    protected ControlMessageType        mControlMessageType;
    /**
     * UTC time that the comparator sorts by and getSendTimeString formats; it stays 0 until
     * setSendTime is called or the JSON supplies it.
     */
    @SerializedName("send_time")
    private long                mUtcTime;
    @SerializedName("ticket_id")
    private int                 mTicketId;
    @SerializedName("device_type")
    private DeviceDetails.FbDeviceType mDeviceType;
    @SerializedName("device_id")
    private String              mDeviceId;
    @SerializedName("message_qb_id")
    private String              mMessageQBId;
    /**
     * Nothing in this class writes it, so it is filled only from JSON and may be null.
     */
    @SerializedName("unreadMap")
    private Map<String, Integer> mUnreadMap;
    @SerializedName("isInternalMessage")
    private boolean              mIsInternalMessage;
    @SerializedName("fromGroupChat")
    private boolean              mFromGroupChat;

    @SerializedName("location")
    protected MediaLocation mLocation;
    @SerializedName("timeTaken")
    protected long mLocationTakenTime;

    /**
     * Has no SerializedName, so Gson reads and writes it under the field name isDeleted.
     */
    private boolean isDeleted = false;

    @SerializedName("userDisplayName")
    private String userDisplayName;

    //---------------------------------------------------------------------------------------------

    static public Comparator<AbsChatMessage> msSendTimeComparator = (AbsChatMessage v1, AbsChatMessage v2) ->
    {
		// Compares by sign of the difference. Example: 1000 against 400 gives d = 600 and returns
		// 1; equal times return 0.
		final long d = v1.getSendTime() - v2.getSendTime();

		return (d < 0) ? -1 : ((d > 0) ? 1 : 0);
	};

    //---------------------------------------------------------------------------------------------

    protected AbsChatMessage(MessageType aMessageType, int ticketId)
    {
        // Every message built by the typed constructors gets the CHAT_MESSAGE push type.
        super(PushTypes.CHAT_MESSAGE);
        mTicketId = ticketId;
        mMessageType = aMessageType;
    }

    protected AbsChatMessage(MessageType aMessageType, ControlMessageType controlMessageType)
    {
        super(PushTypes.CHAT_MESSAGE);
        // Control messages built this way carry no ticket, stored as 0.
        mTicketId = 0;
        mMessageType = aMessageType;
        mControlMessageType = controlMessageType;

    }

    protected AbsChatMessage(MessageType aMessageType, ControlMessageType controlMessageType, int ticketId)
    {
        super(PushTypes.CHAT_MESSAGE);
        mTicketId = ticketId;
        mMessageType = aMessageType;
        mControlMessageType = controlMessageType;

    }

    /**
     * Passes a null push type and leaves the message type unset, so the object carries only the QB
     * id, which is all that equals and hashCode use.
     */
    public AbsChatMessage(String messageQBId)
    {
       super(null);
        mMessageQBId = messageQBId;
    }


    //---------------------------------------------------------------------------------------------

    public boolean isInternalMessage()
    {
    	return mIsInternalMessage;
    }
    
    public void setInternalMessage(boolean isInternalMessage)
    {
    	mIsInternalMessage = isInternalMessage;
    }

    public boolean isFromGroupChat()
    {
        return mFromGroupChat;
    }

    public void setFromGroupChat(boolean fromGroupChat)
    {
        mFromGroupChat = fromGroupChat;
    }


    public void setTicketId(int ticketId)
    {
        mTicketId = ticketId;
    }

    public void initMessageSendTimeForShipment(long utcSendTime)
    {
        setSendTime(utcSendTime);
    }


    public void setSendTime(long utcTime)
    {
        mUtcTime = utcTime;
    }

    public String getSendTimeString()
    {
        return DateUtils.toTimeStringLocalized(mUtcTime);
    }

    public long getSendTime()
    {
        return mUtcTime;
    }

    public int getTicketId()
    {
        return  mTicketId;
    }

    public MessageType getMessageType()
    {
        return mMessageType;
    }

    public String toJson()
    {
        Gson gson = new Gson();

        // Serializes with the runtime class, so subclass fields are included. A new default Gson
        // is used here, not the one from the ticket request manager that fromJson prefers.
        return gson.toJson(this, this.getClass());
    }

    public MessageSendStatus getMessageSendStatus()
    {
        return mSendStatus;
    }

    public void setMessageSendStatus(MessageSendStatus status)
    {
        mSendStatus = status;
    }

    public String getMessageQBId()
    {
        return mMessageQBId;
    }

    public DeviceDetails.FbDeviceType getDeviceType()
    {
        return mDeviceType;
    }

    public void setDeviceType(DeviceDetails.FbDeviceType deviceType)
    {
        mDeviceType = deviceType;
    }

    public void setMessageQBId(String messageQBId)
    {
        mMessageQBId = messageQBId;
    }

    public Map<String, Integer> getUnreadMap()
    {
        return mUnreadMap;
    }

    public MediaLocation getLocation()
    {
        return mLocation;
    }

    public void setLocation(MediaLocation mLocation) { this.mLocation = mLocation; }

    public long getLocationTakenTime() { return mLocationTakenTime; }

    public void setLocationTakenTime(long mLocationTakenTime) { this.mLocationTakenTime = mLocationTakenTime; }

    public enum MessageSendStatus
    {
        Unsent, // before sent
        BeingProcessed, // the message is being sent
        SentSuccessfully // the message has been sent to its destination
    }

    //---------------------------------------------------------------------------------------------

    public boolean isUserMessage()
    {
        // Only System, Control, Ping and TicketEvent count as non-user. Every other type,
        // including SYSTEM_DATE and CallSession, returns true, and the counting methods then cast
        // such messages to AbsUserChatMessage.
        switch (mMessageType)
        {
            case System:
            case Control:
            case Ping:
            case TicketEvent:
                return false;
            default:
                return true;
        }
    }


    /**
     * Can search for text inside the message content. Default implementation does nothing
     *
     * @param searchKey
     * @return true if the text was found false otherwise
     */
    public boolean searchText(String searchKey)
    {
        // Subclasses with text content override this; the base type never matches.
        return false;
    }

    public void setMessageType(MessageType messageType)
    {
        mMessageType = messageType;
    }


    public void markAsDeleted(boolean isDeleted)
    {
        this.isDeleted = isDeleted;
    }

    public boolean isDeleted()
    {
        return isDeleted;
    }


    //---------------------------------------------------------------------------------------------

    public static AbsChatMessage fromJson(String jsonMessage)
    {
        // Prefers the ticket request manager's Gson, which may carry extra configuration, and
        // falls back to a default Gson when there is none.
        TicketRequestManager trm = RequestManager.getInstance().getTicketRequestManager();
        Gson gson = trm != null? trm.getGson() : new Gson();

        return fromJson(jsonMessage, gson);
    }

    public static AbsChatMessage fromJson(String jsonMessage, Gson gson)
    {
        AbsChatMessage res = null;

        try
        {
            // This first pass only reads the base fields, such as message_type and the push type;
            // subclass fields are ignored until the second parse.
            res = gson.fromJson(jsonMessage, AbsChatMessage.class);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,"AbsChatMessage.fromJson(), parsing failed!", e);
            return null;
        }

        // Gson returns null for empty input, so an empty string and an unparsable value both end
        // here and return null.
        if (TextUtils.isEmpty(jsonMessage) || res == null)
        {
            Log.e(LOG_TAG,"AbsChatMessage.fromJson(), not a valid message" , new RuntimeException("not a valid message"));
            return  null;
        }
        else if (res.getMessageType() == null)
        {
            // JSON without message_type is treated as a push notification and resolved by its push
            // type.
            return getOverridenControlMessage(res, jsonMessage, gson);
        }

        // Second parse of the same text, this time into the subclass the type names.
        return fromJson(jsonMessage, res.getMessageType(), gson);
    }

    private static AbsChatMessage getOverridenControlMessage(AbsChatMessage absChatMessage, String jsonMessage,
                                                             Gson gson)
    {
        // Without a push type there is nothing left to dispatch on.
        if (absChatMessage.mPushType == null)
        {
            Log.e(LOG_TAG, "AbsChatMessage.fromJson(), not a valid message" , new RuntimeException("not a valid message"));
            return null;
        }

        // if not created yet go over the Push notification type
        switch (absChatMessage.mPushType) {

            // Example: an ACQUIRED_MY_TICKET push with ticket 42 becomes a
            // SessionControlChatMessage with the expertJoined action for ticket 42.
            case ACQUIRED_MY_TICKET:
                TicketInfoContainer ticketInfoContainer = TicketInfoContainer.fromJson(gson, jsonMessage);
                return new SessionControlChatMessage(BaseControlChatMessage.Actions.expertJoined, ticketInfoContainer.getTicketId());
            case TICKET_CLOSED:
                ticketInfoContainer = TicketInfoContainer.fromJson(gson, jsonMessage);
                // A closed ticket produces no chat message; it is announced on the event bus and
                // the caller gets null.
                FBEventBus.getBus().post(new DeviceTicketClosedEvent(ticketInfoContainer.getTicketId()));
                return null;
            case TICKET_ABANDONED:
                ticketInfoContainer = TicketInfoContainer.fromJson(gson, jsonMessage);
                return new SessionControlChatMessage(BaseControlChatMessage.Actions.deviceTicketAbandoned, ticketInfoContainer.getTicketId());


        }

        // Any other push type leaves the switch and returns null.
        Log.e(LOG_TAG, "AbsChatMessage.fromJson(), not a valid message" , new RuntimeException("not a valid message"));

        return null;
    }

    public static AbsChatMessage fromJson(String jsonMessage, MessageType messageType, Gson gson)
    {
        // Any exception inside the switch is caught and logged, so the method returns null or
        // whatever res held before the throw. MessageType values without a case here, SYSTEM_DATE
        // and CallSession, also return null.
        AbsChatMessage res = null;

        try
        {
            switch (messageType)
            {
                case Image:
                    res = gson.fromJson(jsonMessage, ImageChatMessage.class);
                    break;
                case Video:
                    res = gson.fromJson(jsonMessage, VideoChatMessage.class);
                    break;
                case Text:
                    res = gson.fromJson(jsonMessage, TextChatMessage.class);
                    break;
                case PDF:
                    res = gson.fromJson(jsonMessage, PdfChatMessage.class);
                    break;
                case DOCUMENT:
                    res = gson.fromJson(jsonMessage, DocumentChatMessage.class);
                    break;
                case AUDIO:
                    res = gson.fromJson(jsonMessage, AudioChatMessage.class);
                    break;
                case Control:
                {
                    // Control messages need a base parse to read control_message_type; when it is
                    // missing, HERO is used.
                    res = gson.fromJson(jsonMessage, AbsChatMessage.class);
                    ControlMessageType controlMessageType =  res.getControlMessageType();
                    controlMessageType = (controlMessageType == null)?  ControlMessageType.HERO :  controlMessageType;
                    res = parseControlMessage(controlMessageType, jsonMessage, gson);
                }
                break;
                case Predefined:
                    res = PredefinedChatMessage.fromJson(jsonMessage, gson);
                    break;
                case System:
                    res = SystemChatMessage.fromJson(jsonMessage, gson);
                    break;
                case Diagram:
                    res = gson.fromJson(jsonMessage, DiagramChatMessage.class);
                    break;
                case Ping:
                    res = gson.fromJson(jsonMessage, PingChatMessage.class);
                    break;
                case HQImage:
                    res = gson.fromJson(jsonMessage, HQImageChatMessage.class);
                    break;
                case TicketEvent:
                     res = AbsTicketEventChatMessage.fromJson(jsonMessage, gson);
                     break;
                case QRMessage:
                     res = gson.fromJson(jsonMessage, QRChatMessage.class);
                    break;
                case ProcedureState:
                    res = gson.fromJson(jsonMessage, ProcedureStateChatMessage.class);
                    break;
                case SpatialNodeAlert:
                    res = gson.fromJson(jsonMessage, SpatialNodeAlertChatMessage.class);
                    break;

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(LOG_TAG, "fromJson() Unable to parse JSON :" + jsonMessage + " " + e);
        }

        // Applies to every result that is an ImageChatMessage, subclasses included, and only when
        // it came from FastAR.
        if ((res instanceof ImageChatMessage))
        {
            ImageChatMessage imageChatMessage = ((ImageChatMessage) res);
            if (imageChatMessage.isFromFastAR())
            {
                fixFastArAnnotation(imageChatMessage);
            }
        }

        return res;
    }


    public ControlMessageType getControlMessageType()
    {
        return mControlMessageType;
    }


    private static  AbsChatMessage parseControlMessage(ControlMessageType innerControlMessageType, String jsonMessage, Gson gson)
    {
        // LOGIC, COSMIC and APP_SWITCH each have their own parser; HERO and any other value use
        // BaseControlChatMessage.
        switch (innerControlMessageType)
        {
            case LOGIC:
               return BaseLogicControlMessage.fromJson(jsonMessage, gson);
            case COSMIC:
                return BaseCosmicControlMessage.fromJson(jsonMessage, gson);
            case APP_SWITCH:
                return BaseAppSwitchControlMessage.fromJson(jsonMessage, gson);
            case HERO:
            default:
                return BaseControlChatMessage.fromJson(jsonMessage, gson);
        }

    }
    /**
     * for FastAR images that have both circle and static icon annotations,
     * the circle annotations are dropped
     */
    private static void fixFastArAnnotation(ImageChatMessage imageChatMessage)
    {
        // Edits the message's annotation lists in place. Example: 2 circles and 1 static icon
        // leave 0 circles and 1 icon, while 2 circles and no icons stay unchanged.
        AnnotationsInfo.Annotations annotations = imageChatMessage.getAnnotationsInfo().getAnnotations();

        if (!annotations.getCircleRequestModels().isEmpty()  && !annotations.getStaticIconRequestModels().isEmpty())
        {
            annotations.getCircleRequestModels().clear();
        }
    }

    //------------------------------------------------------------------------------------------------


    public static int countIncomingUserMessages(List<ChatMsgMetaData> chatMsgMetaDatas)
    {
        // Counts user-type messages not sent by the logged-in user. Every user-type message must
        // be an AbsUserChatMessage, or the cast throws.
        int count = 0;

        for (ChatMsgMetaData metaData: chatMsgMetaDatas)
        {
            AbsChatMessage msg = metaData.getAbsChatMessage();
            if (msg.isUserMessage())
            {
                AbsUserChatMessage userMsg = (AbsUserChatMessage)msg;
                 if (!userMsg.isSentByLoggedInUser())
                 {
                     ++count;
                 }
            }
        }

        return count;
    }

    public static int countIncomingMessagesOfType(List<ChatMsgMetaData> chatMsgMetaDatas, MessageType messageType)
    {
        int count = 0;

        for (ChatMsgMetaData metaData: chatMsgMetaDatas)
        {
            AbsChatMessage msg = metaData.getAbsChatMessage();

            // Non-user types are counted whatever their sender, and user types only when someone
            // else sent them. Example: asking for Control counts every Control message; asking for
            // Text skips the logged-in user's own texts.
            if (msg.getMessageType() == messageType &&
                (!msg.isUserMessage() || !((AbsUserChatMessage)msg).isSentByLoggedInUser()))
            {
                ++count;
            }
        }

        return count;
    }

    public AbsChatMessage clone(Gson gson)
    {
        // toJson writes the runtime class's fields, and they are read back into that same class,
        // so the copy keeps the subclass and its content.
        String json = gson.toJson(this);

        return gson.fromJson(json, getClass());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two different objects are equal only when both share the same non-null QB id. Example:
        // two copies with id "x" are equal, but two messages with a null id are equal only if they
        // are the same object.
        if (obj == this)
        {
            return  true;
        }


        if (obj instanceof  AbsChatMessage)
        {
            AbsChatMessage that = (AbsChatMessage)obj;

            if (getMessageQBId() != null && getMessageQBId().equals(that.getMessageQBId()))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: messages with the same non-null QB id share a hash code.
        return (getMessageQBId() != null) ? getMessageQBId().hashCode() : super.hashCode();
    }
}
