/*
 * Tells list diffing which chat rows hold the same message, matched by uuid, and whether a matched
 * row must be rebound. Text, system and QR messages compare content, status, edited and the
 * display flags. Other types never compare content, and they treat a move from Unsent to
 * SentSuccessfully as no change.
 */
package com.renvevex.lime.fragments.workbox.chat

import androidx.recyclerview.widget.DiffUtil
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage

object WorkboxChatMessageDiffCallback : DiffUtil.ItemCallback<WorkboxChatMessageUi>() {
    override fun areItemsTheSame(oldItem: WorkboxChatMessageUi, newItem: WorkboxChatMessageUi): Boolean {
        // Identity rests on the uuid alone, so an edit or status change to the same message is
        // reported as a content change rather than as a removal plus an insertion.
        return oldItem.message.uuid == newItem.message.uuid
    }

    override fun areContentsTheSame(oldItem: WorkboxChatMessageUi, newItem: WorkboxChatMessageUi): Boolean {
        return if (oldItem.message.type == BaseWorkboxChatMessage.Type.Text ||
            oldItem.message.type == BaseWorkboxChatMessage.Type.System ||
            oldItem.message.type == BaseWorkboxChatMessage.Type.QRMessage
        ) {
            oldItem.message.content == newItem.message.content &&
                    oldItem.message.status == newItem.message.status &&
                    oldItem.showAvatar == newItem.showAvatar &&
                    oldItem.showErrorFailed == newItem.showErrorFailed &&
                    oldItem.message.edited == newItem.message.edited &&
                    oldItem.isEditing == newItem.isEditing

        } else {
            // Only this exact direction is ignored, so the row is not rebound just because the
            // send was confirmed; SentSuccessfully back to Unsent, or any other status change,
            // still counts as different.
            if (oldItem.message.status == BaseWorkboxChatMessage.Status.Unsent &&
                newItem.message.status == BaseWorkboxChatMessage.Status.SentSuccessfully
            ) {
                oldItem.showAvatar == newItem.showAvatar &&
                        oldItem.showErrorFailed == newItem.showErrorFailed &&
                        oldItem.message.edited == newItem.message.edited &&
                        oldItem.isEditing == newItem.isEditing
            } else {
                oldItem.message.status == newItem.message.status &&
                        oldItem.showAvatar == newItem.showAvatar &&
                        oldItem.showErrorFailed == newItem.showErrorFailed &&
                        oldItem.message.edited == newItem.message.edited &&
                        oldItem.isEditing == newItem.isEditing
            }
        }
    }
}
