/*
 * Fills the parts of a chat message row that every user message shares: time, sender name, avatar,
 * edited marker, send-failure views, background tint and click handlers, all taken from one
 * WorkboxChatMessageUi. Subclasses override bind, call super.bind first, then fill their own
 * content views. Each visibility is set both ways on every call because RecyclerView reuses
 * holders, so a row must not keep state from the previous message.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatMessageUi
import com.renvevex.lime.hlsdk.misc.extensions.addForegroundRipple
import com.renvevex.lime.misc.PictureManager
import com.renvevex.lime.misc.Util
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

abstract class UserMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val shortTime: TextView = view.findViewById(R.id.message_time)
    private val avatar: AppCompatImageView = view.findViewById(R.id.user_avatar)
    private val username: TextView = view.findViewById(R.id.user_title)
    private val messageContainer: View = view.findViewById(R.id.message_item_container)
    private val errorIcon: View = view.findViewById(R.id.message_small_error)
    private val errorMessage: View = view.findViewById(R.id.error_failed_to_send)
    private val errorRetry: View = view.findViewById(R.id.error_tap_retry)
    /**
     * Nullable because the layout may lack this id; findViewById then returns null and bind skips
     * it through the safe call.
     */
    private val isEdited: View? = view.findViewById(R.id.message_is_edited)

    init {
        // Added once at construction rather than in bind, since the item view lives as long as the
        // holder.
        itemView.addForegroundRipple()
    }

    open fun bind(messageUi: WorkboxChatMessageUi) {
        shortTime.text = formatShortMessageDate(messageUi.message.sentTime)
        username.text = messageUi.senderName
        // One flag shows or hides avatar, time and name together.
        avatar.visibility = if (messageUi.showAvatar) View.VISIBLE else View.GONE
        shortTime.visibility = if (messageUi.showAvatar) View.VISIBLE else View.GONE
        username.visibility = if (messageUi.showAvatar) View.VISIBLE else View.GONE
        isEdited?.visibility = if (messageUi.message.edited) View.VISIBLE else View.GONE

        // The image is requested only for a visible avatar; a null sender passes a null URL to
        // loadImageIntoView.
        if (messageUi.showAvatar) {
            PictureManager.getInstance()
                .loadImageIntoView(messageUi.message.sender?.avatarUrl, avatar)
        }

        errorIcon.visibility = if (messageUi.showErrorFailed) View.VISIBLE else View.GONE
        errorMessage.visibility = if (messageUi.showErrorFailed) View.VISIBLE else View.GONE
        errorRetry.visibility = if (messageUi.showErrorFailed) View.VISIBLE else View.GONE

        // Editing wins over status: a Failed message being edited gets the tertiary tint, not the
        // error tint.
        if (messageUi.isEditing) {
            messageContainer.setBackgroundColor(
                Util.getAttributeColor(
                    messageContainer.context,
                    R.attr.colorTertiaryContainer
                )
            )
        } else {
            // Unsent and SentSuccessfully clear the tint; any other status leaves the background
            // as the last bind set it.
            when (messageUi.message.status) {
                BaseWorkboxChatMessage.Status.Failed ->
                    messageContainer.setBackgroundColor(
                        Util.getAttributeColor(
                            messageContainer.context,
                            R.attr.colorErrorContainer
                        )
                    )
                BaseWorkboxChatMessage.Status.Unsent,
                BaseWorkboxChatMessage.Status.SentSuccessfully ->
                    messageContainer.setBackgroundColor(Color.TRANSPARENT)
                else -> {}
            }
        }

        // Listeners are replaced on each bind so the lambdas capture the current message, not one
        // from a recycled row.
        messageContainer.setOnClickListener {
            messageUi.onClickListener(messageUi.message)
        }

        messageContainer.setOnLongClickListener {
            messageUi.onLongClickListener(messageUi.message)
            // Returning true consumes the long press, so the click listener does not fire as well.
            true
        }
    }

    /**
     * Formats as 24-hour hours and minutes in the default locale, e.g. 14:05, with a new formatter
     * per call; if format throws IllegalArgumentException the error is logged and Date.toString()
     * is shown instead.
     */
    protected fun formatShortMessageDate(date: Date): String {
        try {
            val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
            return formatter.format(date)
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Failed to format message date")
            return date.toString()
        }
    }
}
