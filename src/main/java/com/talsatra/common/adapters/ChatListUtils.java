/*
 * Static helpers that a chat list uses to classify each message and choose how it looks. Sender
 * checks look up the sender id as a key in a SparseArray of ticket participants, or compare it
 * with the logged-in user held by FBStateManager. Their answers fill MessageViewState, which
 * getBubbleResource then maps to a bubble drawable. Other helpers map message and attachment types
 * to icon resources, style attachment icons, read participant details, and decide through
 * shouldIgnoreMessage whether an incoming message is dropped. No method keeps state between calls,
 * so they can be called in any order.
 */
package com.talsatra.common.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.quickBlox.messages.AbsUserChatMessage;
import com.talsatra.common.quickBlox.messages.AttachmentChatMessage;
import com.talsatra.common.quickBlox.messages.DocumentChatMessage;
import com.talsatra.common.quickBlox.messages.PdfChatMessage;
import com.talsatra.common.quickBlox.messages.image.AnnotationsInfo;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage;
import com.talsatra.common.quickBlox.messages.system.BasicTicketActionSystemChatMessage;
import com.talsatra.common.quickBlox.messages.system.SystemChatMessage;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.TextUtils;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.UnitConvertor;
import com.talsatra.fieldbitcommon.R;

public class ChatListUtils
{
    private static final String TAG = "ChatListUtils";

    /**
     * True when the sender id equals the logged-in user's id, so it assumes FBStateManager already
     * holds the user data.
     */
    public static boolean isMyMessage(int senderId)
    {
        return FBStateManager.getInstance().getUserData().getUserId() == senderId;
    }

    /**
     * A sender missing from the map, or one with no role, counts as not a viewer; otherwise the
     * role's own isViewer() decides.
     */
    public static boolean isViewerMessage(SparseArray<Ticket.Participant> participateList, int senderId)
    {
        Ticket.Participant senderParticipant = participateList.get(senderId);
        if (senderParticipant == null)
            return false;

        return senderParticipant.getRole() != null &&
                senderParticipant.getRole().isViewer();
    }

    /**
     * Only an exact SUPPORTER role matches, and a sender absent from the map gives false rather
     * than an exception.
     */
    public static boolean isSupporterMessage(SparseArray<Ticket.Participant> participateList, int senderId)
    {
        Ticket.Participant senderParticipant = participateList.get(senderId);
        if (senderParticipant == null)
            return false;

        return participateList.get(senderId).getRole() == GetUserDataResponse.UserTypes.SUPPORTER;
    }

    /**
     * Scans the ticket's participants in order and returns the role of the first one whose chat id
     * matches. Null means no participant has that chat id, so callers must handle null.
     */
    public static GetUserDataResponse.UserTypes getRoleByTicketAndIdentity(Ticket ticket, String chatId)
    {
        GetUserDataResponse.UserTypes ret = null;

        for (Ticket.Participant participlant : ticket.getParticipateList())
        {
            if (JavaUtils.equals(chatId, participlant.getParticipateChatId()))
            {
                ret = participlant.getRole();
                break;
            }
        }

        return ret;
    }

    /**
     * Decides whether a message starts a new run of bubbles. A run breaks at the top of the list,
     * after a missing or non-user previous message, when exactly one of the two messages is a
     * logic message, or when the senders differ. Example: at index 3, a previous message and a
     * current message both from sender 7 and neither a logic message give false, so the bubble
     * continues the run.
     */
    public static boolean isFirstUserMessageInSequence(AbsUserChatMessage currentMessage,
                                                       int currentIndex, AbsChatMessage previousMessage)
    {
        if (currentIndex == 0)
            return true;

        if (previousMessage == null || !(previousMessage instanceof AbsUserChatMessage))
            return true;

        // True exactly when the two logic flags differ, so a logic message never joins a run of
        // ordinary messages from the same sender.
        if (currentMessage.isLogicMessage() && !((AbsUserChatMessage)previousMessage).isLogicMessage() ||
                ((AbsUserChatMessage)previousMessage).isLogicMessage() && !currentMessage.isLogicMessage())
            return true;

        if (((AbsUserChatMessage)previousMessage).getSenderId() != currentMessage.getSenderId())
            return true;

        return false;
    }

    /**
     * Maps view state to a bubble drawable, and because the branches are checked top to bottom
     * their order sets priority. An own message that starts a run gets the first-user bubble even
     * when it is a procedure step state message, so the logic background appears only on later own
     * messages. A supporter's message seen by a supportee takes participant bubbles because that
     * branch comes before the viewer-or-supporter one. Other viewer and supporter messages get
     * viewer bubbles, and everyone else gets participant bubbles.
     */
    public static int getBubbleResource(MessageViewState state)
    {
        int resId;

        if (state.isMe() && state.isFirstInSequence())
        {
            resId = R.drawable.chat_bubble_first_user;
        }
        else if (state.isMe() && state.isProcedureStepStateMessage())
        {
            resId = R.drawable.chat_message_background_my_logic;
        }
        else if (state.isMe())
        {
            resId = R.drawable.chat_bubble_seq_user;
        }
        else if (state.isCurrentUserSupportee() &&
                state.isSupporter() &&
                state.isFirstInSequence())
        {
            resId = R.drawable.chat_bubble_first_participant;
        }
        else if (state.isCurrentUserSupportee() && state.isSupporter())
        {
            resId = R.drawable.chat_bubble_seq_participant;
        }
        else if (state.isViewerOrSupporter() && state.isFirstInSequence())
        {
            resId = R.drawable.chat_bubble_first_viewer;
        }
        else if (state.isViewerOrSupporter())
        {
            resId = R.drawable.chat_bubble_seq_viewer;
        }
        else if (state.isFirstInSequence())
        {
            resId = R.drawable.chat_bubble_first_participant;
        }
        else
        {
            resId = R.drawable.chat_bubble_seq_participant;
        }

        return resId;
    }

    /**
     * Picks a document icon from the message subtype. Matching is exact and case-sensitive, and a
     * null or unrecognised subtype gets the unknown icon.
     */
    public static int getDocumentImage(DocumentChatMessage chatMessage)
    {
        String type = chatMessage.getSubType();

        int resId;
        
        if (type == null)
        {
            resId = R.drawable.ic_unknown_invert;
        }
        else
        {
            switch (type)
            {
                case "WORD": resId = R.drawable.ic_word_invert; break;
                case "EXCEL": resId = R.drawable.ic_excel_invert; break;
                case "POWER_POINT": resId = R.drawable.ic_powerpoint_invert; break;
                case "PDF": resId = R.drawable.ic_pdf_invert; break;
                case "TEXT": resId = R.drawable.ic_text_invert; break;
                default: resId = R.drawable.ic_unknown_invert; break;
            }
        }

        return resId;
    }

    /**
     * Chooses an icon by attachment type id. For DOCUMENT_TYPE_ID the message must be a
     * DocumentChatMessage, or the cast throws ClassCastException; any other id falls back to the
     * unknown icon.
     */
    public static int getAttachmentImage(int type, AbsChatMessage message)
    {
        int resId;

        switch (type)
        {
            case AbsChatMessage.PDF_TYPE_ID:
                resId = R.drawable.ic_pdf_invert;
                break;

            case AbsChatMessage.AUDIO_TYPE_ID:
                resId = R.drawable.ic_audio_invert;
                break;

            case AbsChatMessage.DOCUMENT_TYPE_ID:
                resId = getDocumentImage((DocumentChatMessage)message);
                break;

            default:
                resId = R.drawable.ic_unknown_invert;
            break;
        }

        return resId;
    }

    /**
     * Returns the watermark drawable for image, diagram and HQ image messages. Any other type
     * gives 0, which is never a valid resource id.
     */
    public static int getImageTypeWatermarkImage(ImageChatMessage chatMessage)
    {
        int resId;

        switch (chatMessage.getMessageType())
        {
            case Image:
                resId = R.drawable.ic_ar_image;
                break;

            case Diagram:
                resId = R.drawable.ic_diagram;
                break;

            case HQImage:
                resId = R.drawable.ic_hq;
                break;

            default:
                resId = 0;
                break;
        }

        return resId;
    }

    /**
     * False when either the info or its annotations are null, so annotation data that may be
     * absent can be passed in directly.
     */
    public static boolean isAnnotationContainsLayers(AnnotationsInfo info)
    {
        if (info != null)
        {
            AnnotationsInfo.Annotations annotations = info.getAnnotations();
            return annotations != null ? annotations.hasLayers() : false;
        }
        else
        {
            return false;
        }

    }

    /**
     * PDF messages are tested first and give "pdf". Documents give their stored extension, and any
     * other attachment type gives an empty string.
     */
    public static String getDocumentMessageExtension(AttachmentChatMessage absChatMessage)
    {
        String result = "";

        if (absChatMessage instanceof PdfChatMessage)
        {
            result = "pdf";
        }
        else if (absChatMessage instanceof DocumentChatMessage)
        {
            DocumentChatMessage docChatMsg = (DocumentChatMessage) absChatMessage;
            result = docChatMsg.getExtension();
        }

        return result;
    }

    /**
     * Returns an empty string when the list is empty or has no entry for the sender; otherwise
     * returns the participant's display name.
     */
    public static String getParticipantName(SparseArray<Ticket.Participant> participateList, int senderId)
    {
        if (participateList.size() == 0)
            return "";

        if (participateList.get(senderId) == null)
            return "";

        return participateList.get(senderId).getDisplayName();
    }

    /**
     * Styles an attachment icon with swapped colors. Own messages get a white icon on a yellow
     * rounded background, and others get a yellow icon on a white one. The ImageView must already
     * hold a drawable, because getDrawable() is used without a null check.
     */
    public static void setAttachmentColorFilter(boolean isMyMessage, ImageView imageView)
    {
        Context context = imageView.getContext();

        int talsatraYellow = ContextCompat.getColor(context, R.color.talsatra_yellow);
        Drawable drawable = imageView.getDrawable();

        // SRC_ATOP keeps the icon's alpha and replaces its color, so only the visible pixels are
        // tinted. The filter is set on the drawable instance the view holds.
        drawable.setColorFilter(isMyMessage ? Color.WHITE : talsatraYellow, PorterDuff.Mode.SRC_ATOP);

        // The corner radius is 6dp converted to pixels, so the rounding looks the same at every
        // screen density.
        int radius = UnitConvertor.dpToPx(6);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setColor(isMyMessage ? talsatraYellow : Color.WHITE);

        imageView.setBackground(gradientDrawable);
    }

    /**
     * Estimates whether text fits on one line beside the existing content. Any zero input, such as
     * a view that has not been measured yet, gives false. Example: if the margin resource resolves
     * to 8px, a 600px container with 400px of content leaves 192px. Text measured at 180px fits,
     * but text at 192px does not, because the comparison is strict.
     */
    public static boolean textWillFitInOneLine(int containerWidth, int containerContentWidth, int textWidthMeasured)
    {
        if (containerWidth == 0 || containerContentWidth == 0 || textWidthMeasured == 0)
            return false;

        // container's dimen contains measure spec which is measured before the children are laid out, so the container can be different in size by
        // a few pixels - a small margin does the job here.
        int containerMinimumMargin = ResourcesManager.getDimensionPixelSize(R.dimen.dimen_minimum_text_estimated_margin);
        int estimatedSpaceForText = containerWidth - containerMinimumMargin - containerContentWidth;

        return estimatedSpaceForText > textWidthMeasured;
    }

    /**
     * Same lookup rules as getParticipantName, but returns the phone number.
     */
    public static String getParticipantPhoneNumber(SparseArray<Ticket.Participant> participateList, int senderId)
    {
        if (participateList.size() == 0)
            return "";

        if (participateList.get(senderId) == null)
            return "";

        return participateList.get(senderId).getPhoneNumber();
    }

    /**
     * The public overloads pass null for the arguments they lack and share one implementation.
     * When no ticket is given, internal messages fall back to a database lookup by dialog id.
     */
    public static boolean shouldIgnoreMessage(AbsChatMessage message, String dialogId)
    {
        return shouldIgnoreMessage(null, message, null, dialogId);
    }

    public static boolean shouldIgnoreMessage(@Nullable String originalMessage, @Nullable AbsChatMessage message, String dialogId)
    {
        return shouldIgnoreMessage(originalMessage, message, null, dialogId);
    }

    public static boolean shouldIgnoreMessage(@Nullable String originalMessage, @Nullable AbsChatMessage message, @Nullable Ticket tickets)
    {
        return shouldIgnoreMessage(originalMessage, message, tickets, null);
    }

    /**
     * A null message, such as one that failed to parse, is dropped and its raw body logged. A
     * ticket action system message is dropped only when it is a ticket-opened-offline or
     * ticket-closed notice, was sent by the logged-in user, and carries the same device type as
     * the one persisted for this device. An internal message is dropped when the logged-in user is
     * the ticket's supportee. Every other message is kept.
     */
    private static boolean shouldIgnoreMessage(@Nullable String originalMessage, @Nullable AbsChatMessage message, @Nullable Ticket ticket, @Nullable String dialogId)
    {
        boolean shouldIgnore;

        if (message == null)
        {
            shouldIgnore = true;

            Log.e(TAG, "processMessage(), incoming message is ignored (failed to parse or not relevant)");
            Log.e(TAG, "processMessage(), ignored message body = " + originalMessage);
        }
        else if (message instanceof BasicTicketActionSystemChatMessage)
        {
            BasicTicketActionSystemChatMessage systemChatMessage = (BasicTicketActionSystemChatMessage) message;
            SystemChatMessage.SystemMessageType type = systemChatMessage.getSystemMessageType();

            boolean isIgnoredMessage = (type == SystemChatMessage.SystemMessageType.TicketOpenedInOfflineMode ||
                    type == SystemChatMessage.SystemMessageType.TicketClosed);

            boolean isFromCurrentUser = FBStateManager.getInstance().isLoggedInUser(systemChatMessage.getParticipantId());
            boolean isB2CSupport = PersistenceManager.getInstance().getDeviceType() == message.getDeviceType();

            shouldIgnore = (isIgnoredMessage && isFromCurrentUser && isB2CSupport);
        }
        else if (message.isInternalMessage())
        {
            // When no ticket was passed in, it is looked up by dialog id.
            if (ticket == null)
            {
                ticket = DataBaseManager.getInstance().getTicketByDialogID(dialogId);
            }

            if (ticket != null)
            {
                shouldIgnore = TicketUtils.isLoggedInUserSupporteeInTicket(ticket);
            }
            else
            {
                // A missing ticket is logged with a new exception so the stack trace is recorded,
                // and the message is kept.
                Log.e(TAG, "Failed to fetch ticket from DB while receiving chat message!", new RuntimeException("ticket == null"));
                shouldIgnore = false;
            }
        }
        else
        {
            shouldIgnore = false;
        }

        return shouldIgnore;
    }

    /**
     * Package-private wrapper that delegates to TextUtils to bold a character range of the
     * message.
     */
    static SpannableString spanBoldChatMessage(int startIndx, int endIndx, String message)
    {
        return TextUtils.spanBoldText(startIndx, endIndx, message);
    }

    /**
     * Same as spanBoldChatMessage, but the range is also underlined.
     */
    static SpannableString spanBoldUnderlinedChatMessage(int startIndx, int endIndx, String message)
    {
        return TextUtils.spanBoldUnderlineText(startIndx, endIndx, message);
    }

    /**
     * Loads a drawable and mutates it, so tints or filters applied later do not change other
     * drawables loaded from the same resource, which share constant state. Returns null when the
     * resource cannot be loaded.
     */
    public static Drawable getMutableDrawable(Context context, int resId)
    {
        Drawable drawable = ContextCompat.getDrawable(context, resId);

        if (drawable != null)
            drawable.mutate();

        return drawable;
    }
}
