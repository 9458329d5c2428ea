/*
 * Shows workbox chat items in a RecyclerView in three steps: it gives each WorkboxChatMessageUi an
 * integer view type, turns that type into a view holder with an inflated layout, and then binds
 * the item to that holder. getItemViewType first asks getProcedureMessageViewType, which reads
 * procedure metadata on user messages. Only when that returns null does the message's own class
 * choose the type. The type constants, the two type-choosing methods and the creation switch in
 * onCreateViewHolder must stay in step. ListAdapter holds the submitted list and uses
 * WorkboxChatMessageDiffCallback to work out row changes.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.model.DateWorkboxChatMessage
import com.renvevex.lime.fragments.workbox.chat.model.UnreadMessagesLine
import com.renvevex.lime.fragments.workbox.chat.viewholder.AudioMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.DocumentMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.ImageMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.QRMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.SystemMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.TextMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.UnreadMessagesLineViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.UserMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.VideoMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionCheckboxMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionImageMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionQrMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionSelectMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionSignatureMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionTextMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureActionVideoMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureFinishMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureForwardMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureStateMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureStepFinishMessageViewHolder
import com.renvevex.lime.fragments.workbox.chat.viewholder.procedure.ProcedureStepStartMessageViewHolder
import com.renvevex.lime.workboxmessages.data.entity.AudioWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.DocumentWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ImageWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.UserWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.VideoWorkboxChatMessage
import timber.log.Timber

/**
 * Plain message kinds use 1 to 9 and procedure kinds use 101 to 112, so no two types clash. Each
 * value must stay unique because onCreateViewHolder switches on it. This text type is also what
 * any unrecognised message falls back to.
 */
private const val VIEW_TYPE_TEXT = 1

private const val VIEW_TYPE_DATE = 2

private const val VIEW_TYPE_SYSTEM = 3

private const val VIEW_TYPE_IMAGE = 4

private const val VIEW_TYPE_VIDEO = 5

private const val VIEW_TYPE_DOCUMENT = 6

private const val VIEW_TYPE_AUDIO = 7

private const val VIEW_TYPE_QR = 8

private const val VIEW_TYPE_UNREAD_MESSAGES_LINE = 9

/**
 * These seven action types match the seven PROCEDURE_ACTION subtypes checked in
 * getProcedureMessageViewType.
 */
private const val VIEW_TYPE_PROCEDURE_ACTION_CHECKBOX = 101

private const val VIEW_TYPE_PROCEDURE_ACTION_TEXT = 102

private const val VIEW_TYPE_PROCEDURE_ACTION_SELECT = 103

private const val VIEW_TYPE_PROCEDURE_ACTION_QR = 104

private const val VIEW_TYPE_PROCEDURE_ACTION_IMAGE = 105

private const val VIEW_TYPE_PROCEDURE_ACTION_VIDEO = 106

private const val VIEW_TYPE_PROCEDURE_ACTION_SIGNATURE = 107

private const val VIEW_TYPE_PROCEDURE_FORWARD = 108

private const val VIEW_TYPE_PROCEDURE_FINISH = 109

private const val VIEW_TYPE_PROCEDURE_STATE = 110

private const val VIEW_TYPE_PROCEDURE_STEP_START = 111

private const val VIEW_TYPE_PROCEDURE_STEP_FINISH = 112

/**
 * Items are WorkboxChatMessageUi wrappers around a message. Holders are typed as plain
 * RecyclerView.ViewHolder, so binding has to check each holder's type at run time.
 */
class ChatMessageAdapter : ListAdapter<WorkboxChatMessageUi, RecyclerView.ViewHolder>(WorkboxChatMessageDiffCallback) {

    override fun getItemViewType(position: Int): Int {
        // The type is worked out again from the item on every call, so it follows whatever list
        // was last submitted.
        val item = getItem(position)

        // Procedure-related user messages take precedence over the plain message kind
        getProcedureMessageViewType(item)?.let {
            return it
        }

        // Subclasses are tested in this order, and anything unmatched, such as a message class not
        // listed here, becomes a text row.
        return when (item.message) {
            is DateWorkboxChatMessage -> VIEW_TYPE_DATE
            is SystemWorkboxChatMessage -> VIEW_TYPE_SYSTEM
            is TextWorkboxChatMessage -> VIEW_TYPE_TEXT
            is ImageWorkboxChatMessage -> VIEW_TYPE_IMAGE
            is VideoWorkboxChatMessage -> VIEW_TYPE_VIDEO
            is DocumentWorkboxChatMessage -> VIEW_TYPE_DOCUMENT
            is AudioWorkboxChatMessage -> VIEW_TYPE_AUDIO
            is QRWorkboxChatMessage -> VIEW_TYPE_QR
            is ProcedureStateWorkboxChatMessage -> when (item.message.procedureState) {
                // NEW shows the forward row, ENDED or CANCELED shows the finish row, and every
                // other procedure state uses the generic state row.
                ProcedureState.NEW -> VIEW_TYPE_PROCEDURE_FORWARD
                ProcedureState.ENDED, ProcedureState.CANCELED -> VIEW_TYPE_PROCEDURE_FINISH
                else -> VIEW_TYPE_PROCEDURE_STATE
            }
            is UnreadMessagesLine -> VIEW_TYPE_UNREAD_MESSAGES_LINE
            else -> VIEW_TYPE_TEXT
        }
    }

    /**
     * Returns null for any message that is not a UserWorkboxChatMessage or has no procedureInfo.
     * Null tells the caller to fall back to the message class. Subtypes are matched as exact,
     * case-sensitive strings.
     */
    private fun getProcedureMessageViewType(item: WorkboxChatMessageUi): Int? {
        // The safe cast together with the elvis return covers both a non-user message and a
        // missing procedureInfo.
        val procedureInfo = (item.message as? UserWorkboxChatMessage)?.procedureInfo ?: return null

        // An unrecognised action subtype gives null rather than a default type. For example,
        // subtype DRAW on a user text message falls through and renders as text, type 1.
        if ("PROCEDURE_ACTION" == procedureInfo.type) {
            return when (procedureInfo.subtype) {
                "CHECKBOX" -> VIEW_TYPE_PROCEDURE_ACTION_CHECKBOX
                "TEXT_INPUT" -> VIEW_TYPE_PROCEDURE_ACTION_TEXT
                "SELECT_OPTION" -> VIEW_TYPE_PROCEDURE_ACTION_SELECT
                "SCAN_BARCODE" -> VIEW_TYPE_PROCEDURE_ACTION_QR
                "TAKE_IMAGE" -> VIEW_TYPE_PROCEDURE_ACTION_IMAGE
                "RECORD_VIDEO" -> VIEW_TYPE_PROCEDURE_ACTION_VIDEO
                "SIGNATURE" -> VIEW_TYPE_PROCEDURE_ACTION_SIGNATURE
                else -> null
            }
        }

        if ("PROCEDURE_STEP_PROGRESS" == procedureInfo.type) {
            // The subtype string is turned into a step event by TicketTaskStep. Only the started,
            // completed and skipped events map to a view type.
            return when (TicketTaskStep.getEventFromString(procedureInfo.subtype)) {
                TicketTaskStep.TicketTaskStepEvent.STEP_STARTED -> VIEW_TYPE_PROCEDURE_STEP_START
                // Completed and skipped steps share one finish row, type 112.
                TicketTaskStep.TicketTaskStepEvent.STEP_COMPLETED, TicketTaskStep.TicketTaskStepEvent.STEP_SKIPPED -> VIEW_TYPE_PROCEDURE_STEP_FINISH
                else -> {
                    // The unknown subtype is logged and null is returned, so the message still
                    // shows according to its own class.
                    Timber.e("Unknown procedure step state event: ${procedureInfo.subtype}")
                    null
                }
            }
        }

        // Any other procedureInfo type, or none at all, leaves the choice to the message class.
        return null
    }

    /**
     * Inflates with attachToRoot false, so RecyclerView attaches the row itself. Every view type
     * except text has its own branch. Text and any unknown type land in the final else, which
     * builds a TextMessageViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            // Date rows reuse SystemMessageViewHolder with a date layout. They are therefore bound
            // through the SystemMessageViewHolder branch in onBindViewHolder.
            VIEW_TYPE_DATE -> SystemMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_date, parent, false)
            )
            VIEW_TYPE_SYSTEM -> SystemMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_system, parent, false)
            )
            // Image, video, audio and document holders all inflate the same media layout. Each
            // holder class then decides how to fill it.
            VIEW_TYPE_IMAGE -> ImageMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_media, parent, false)
            )
            VIEW_TYPE_VIDEO -> VideoMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_media, parent, false)
            )
            VIEW_TYPE_AUDIO -> AudioMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_media, parent, false)
            )
            VIEW_TYPE_DOCUMENT -> DocumentMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_media, parent, false)
            )
            VIEW_TYPE_QR -> QRMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_qr, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_CHECKBOX -> ProcedureActionCheckboxMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_checkbox, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_TEXT -> ProcedureActionTextMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_text, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_SELECT -> ProcedureActionSelectMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_select, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_QR -> ProcedureActionQrMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_qr, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_IMAGE -> ProcedureActionImageMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_image, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_VIDEO -> ProcedureActionVideoMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_video, parent, false)
            )
            VIEW_TYPE_PROCEDURE_ACTION_SIGNATURE -> ProcedureActionSignatureMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_signature, parent, false)
            )
            // The forward, finish and state holders match the three branches chosen from
            // ProcedureState in getItemViewType.
            VIEW_TYPE_PROCEDURE_FORWARD -> ProcedureForwardMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_forward_chat_message, parent, false)
            )
            VIEW_TYPE_PROCEDURE_FINISH -> ProcedureFinishMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_finish_chat_message, parent, false)
            )
            VIEW_TYPE_PROCEDURE_STATE -> ProcedureStateMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_state_chat_message, parent, false)
            )
            // The step start and finish holders match the step events mapped from
            // PROCEDURE_STEP_PROGRESS subtypes.
            VIEW_TYPE_PROCEDURE_STEP_START -> ProcedureStepStartMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_step_start, parent, false)
            )
            VIEW_TYPE_PROCEDURE_STEP_FINISH -> ProcedureStepFinishMessageViewHolder(
                inflater.inflate(R.layout.workbox_procedure_chat_message_step_finish, parent, false)
            )
            // The unread-messages divider gets its own layout; its type comes from the
            // UnreadMessagesLine class.
            VIEW_TYPE_UNREAD_MESSAGES_LINE -> UnreadMessagesLineViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_unread_messages_line, parent, false)
            )
            else -> TextMessageViewHolder(
                inflater.inflate(R.layout.workbox_chat_message_text, parent, false)
            )
        }
    }

    /**
     * Binds by holder type, not by view type. The whole WorkboxChatMessageUi at the position is
     * passed, and a holder implementing neither type gets no bind call.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // UserMessageViewHolder is checked first, so a holder of both types is bound through this
        // branch.
        if (holder is UserMessageViewHolder) {
            holder.bind(getItem(position))
        } else if (holder is SystemMessageViewHolder) {
            holder.bind(getItem(position))
        }
    }

}
