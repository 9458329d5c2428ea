/*
 * Builds the text of a system row in the chat list. Messages that are not a
 * SystemWorkboxChatMessage show their raw content. System messages go through getMessage, which
 * picks a string resource by subtype and fills it with participant names, date and time strings,
 * or a duration. Action times arrive as Int seconds and are converted to milliseconds before
 * DateUtils formats them.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talsatra.common.utils.DateUtils
import com.talsatra.common.utils.ResourcesManager
import com.talsatra.common.utils.TimeUtils
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxMessageSubtype
import com.renvevex.lime.workboxmessages.data.entity.system.GuestAddedWorkboxChatMessage
import java.util.concurrent.TimeUnit

class SystemMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val message: TextView = view.findViewById(R.id.message)

    fun bind(messageUi: WorkboxChatMessageUi) {

        if(messageUi.message !is SystemWorkboxChatMessage) {
            message.text = messageUi.message.content
        } else {
            message.text = getMessage(messageUi)
        }
    }

    /**
     * The when has a return in every branch and nothing follows it, so a new subtype needs a
     * branch here or the function no longer compiles.
     */
    private fun getMessage(messageUi: WorkboxChatMessageUi): String {
        val systemMessage = messageUi.message as SystemWorkboxChatMessage
        when(systemMessage.subtype) {
            SystemWorkboxMessageSubtype.WorkboxOpened -> {
                return getString(
                    R.string.system_message_opened_workbox,
                    systemMessage.systemMessageData.participantName,
                    systemMessage.systemMessageData.actionTime
                )
            }

            SystemWorkboxMessageSubtype.WorkboxClosed -> {
                return getString(
                    R.string.system_message_closed_workbox,
                    systemMessage.systemMessageData.participantName,
                    systemMessage.systemMessageData.actionTime
                )
            }

            SystemWorkboxMessageSubtype.WorkboxReopened -> {
                return getString(
                    R.string.system_message_reopened_workbox,
                    systemMessage.systemMessageData.participantName,
                    systemMessage.systemMessageData.actionTime
                )
            }

            // Join and leave rows show only the time of the action, not its date.
            SystemWorkboxMessageSubtype.ParticipantAdded -> {
                return getStringWithTimeOnly(
                    R.string.joined_the_ticket,
                    systemMessage.systemMessageData.participantName,
                    systemMessage.systemMessageData.actionTime
                )
            }

            SystemWorkboxMessageSubtype.ParticipantRemoved -> {
                return getStringWithTimeOnly(
                    R.string.user_left_ticket,
                    systemMessage.systemMessageData.participantName,
                    systemMessage.systemMessageData.actionTime
                )
            }

            // The format string takes a single argument, the action time.
            SystemWorkboxMessageSubtype.LiveSessionStarted -> {
                val message = ResourcesManager.getString(R.string.live_session_started)
                return String.format(message, getActionTimeAsReadableString(systemMessage.systemMessageData.actionTime))
            }

            SystemWorkboxMessageSubtype.LiveSessionEnded -> {
                val referenceTime = getActionTimeAsReadableString(systemMessage.systemMessageData.actionTime)
                val durationInSeconds = systemMessage.systemMessageData.duration
                // Durations of 60 seconds or more are shown in minutes, and shorter ones in
                // seconds. For example, 45 selects the seconds plural with 45, while 60 takes the
                // minutes path. The count serves both as the plural quantity and as the format
                // argument after the time.
                return if(durationInSeconds >= TimeUnit.MINUTES.toSeconds(1)) {
                    // TimeUtils takes a Long, so the Int seconds are widened first.
                    val durationInMinutes = TimeUtils.getDurationInMinutesRoundUp(durationInSeconds.toLong())
                    val text = ResourcesManager.getQuantityString(R.plurals.live_session_ended_minutes, durationInMinutes, referenceTime, durationInMinutes)
                    text
                } else {
                    ResourcesManager.getQuantityString(R.plurals.live_session_ended_seconds, durationInSeconds, referenceTime, durationInSeconds)
                }
            }

            SystemWorkboxMessageSubtype.GuestAdded -> {
                // Throws IllegalArgumentException if the subtype says GuestAdded but the object is
                // of another class; otherwise it smart-casts the message for getGuestAddedMessage.
                require(systemMessage is GuestAddedWorkboxChatMessage)
                return getGuestAddedMessage(systemMessage)
            }

            SystemWorkboxMessageSubtype.GuestJoined -> {
                return ResourcesManager.getString(R.string.system_message_guest_joined, systemMessage.systemMessageData.participantName)
            }

            // Formatted with participantName first, then byParticipantName.
            SystemWorkboxMessageSubtype.GuestRemoved -> {
                return ResourcesManager.getString(R.string.system_message_guest_removed, systemMessage.systemMessageData.participantName,
                    systemMessage.systemMessageData.byParticipantName)
            }
        }
    }

    /**
     * Fills a format resource with three arguments in this order: participant name, action date,
     * action time. The resource must expect them in that order, and String.format writes a null
     * name as the text null.
     */
    private fun getString(stringResourceId: Int, participantName: String?, actionTime: Int) : String {
        val message = ResourcesManager.getString(stringResourceId)
        return String.format(message, participantName, getActionDateAsReadableString(actionTime),
            getActionTimeAsReadableString(actionTime))
    }

    /**
     * Like getString, but with only the name and the time as arguments.
     */
    private fun getStringWithTimeOnly(stringResourceId: Int, participantName: String?, actionTime: Int) : String {
        val message = ResourcesManager.getString(stringResourceId)
        return String.format(message, participantName, getActionTimeAsReadableString(actionTime))
    }

    /**
     * Builds the guest invite sentence from four arguments: the guest name, purpose text chosen by
     * action, delivery text chosen by inviteType, and byParticipantName.
     */
    private fun getGuestAddedMessage(systemMessage: GuestAddedWorkboxChatMessage) : String {

        // Any action value other than the two listed falls back to the chat invite wording.
        val purposeType = when(systemMessage.action) {
            "join_session" -> {
                ResourcesManager.getString(R.string.system_message_guest_invite_video_call)
            }

            "start_procedure" -> {
                ResourcesManager.getString(R.string.system_message_guest_invite_procedure)
            }

            else -> { ResourcesManager.getString(R.string.system_message_guest_invite_chat) }
        }

        // An unknown inviteType yields empty delivery text, so the sentence still formats with
        // that slot blank.
        val deliveryType = when(systemMessage.inviteType) {
            "email_and_phone" -> {
                ResourcesManager.getString(R.string.system_message_guest_invite_email_and_phone)
            }

            "email" -> {
                ResourcesManager.getString(R.string.system_message_guest_invite_email)
            }

            "phone" -> {
                ResourcesManager.getString(R.string.system_message_guest_invite_sms)
            }

            else -> {
                ""
            }
        }

        val messageFormat = ResourcesManager.getString(R.string.system_message_guest_invited)
        return String.format(
            messageFormat,
            systemMessage.systemMessageData.participantName,
            purposeType,
            deliveryType,
            systemMessage.systemMessageData.byParticipantName
        )
    }

    private fun getActionTimeAsReadableString(time: Int): String {
        // Widening to Long first keeps large second counts from overflowing Int. For example,
        // 1,700,000,000 seconds become 1,700,000,000,000 milliseconds, far above Int's limit of
        // about 2.1 billion.
        return DateUtils.toTimeStringLocalized(TimeUnit.SECONDS.toMillis(time.toLong()))
    }

    private fun getActionDateAsReadableString(time: Int): String {
        // Same conversion as above, but formatted as a date instead of a time.
        return DateUtils.toStandardDateFormat(TimeUnit.SECONDS.toMillis(time.toLong()))
    }
}
