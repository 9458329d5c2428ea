/*
 * A RecyclerView adapter for attachments waiting in the chat box. Each row shows a thumbnail or a
 * file-type icon, the file name and a remove icon. The adapter edits the ArrayList passed to its
 * constructor directly, so removeFromList and refresh also change the caller's list object. A tap
 * anywhere on a row only calls onClickToRemove. The row leaves the list only when removeFromList
 * or refresh is called.
 */
package com.renvevex.lime.hlsdk.views.chatbox

import android.os.Build
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import com.renvevex.lime.hlsdk.views.chatbox.models.OnClickToRemoveItem

/**
 * attachList is held by reference, not copied, and is the only data the adapter displays.
 */
class AttachmentAdapter(
        private val attachList: ArrayList<AttachItem>,
        val onclick: OnClickToRemoveItem
) : RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
        return AttachmentViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.attachment_chat_item, parent, false), onclick
        )
    }

    override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
        holder.bind(attachList[position])
    }

    override fun getItemCount() = attachList.size

    fun removeFromList(item: AttachItem) {
        // remove uses equals and drops only the first match. If nothing matches, the list is
        // unchanged but all rows are still redrawn.
        attachList.remove(item)
        notifyDataSetChanged()
    }

    fun refresh(list: ArrayList<AttachItem>?) {
        attachList.clear()
        // A null list just leaves the adapter empty.
        list?.let {
            attachList.addAll(it)
        }
        notifyDataSetChanged()
    }

    class AttachmentViewHolder(
            val view: View,
            val onclick: OnClickToRemoveItem
    ) : RecyclerView.ViewHolder(view) {
        val image: AppCompatImageView = view.findViewById(R.id.attach_item_image)
        val closeIcon: AppCompatImageView = view.findViewById(R.id.attach_item_remove_btn)
        val fileName: TextView = view.findViewById(R.id.file_name)

        fun bind(item: AttachItem) {
            // ContentResolver.loadThumbnail exists only from API 29 (Q). Older devices always get
            // the type icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val uriFilter = item.uri
                    // The requested thumbnail size is 512 by 512 pixels; the platform may return a
                    // bitmap scaled to fit it.
                    val size = Size(512, 512)
                    val resolution = view.context.contentResolver.loadThumbnail(uriFilter, size, null)
                    image.setImageBitmap(resolution)
                } catch (e: Exception) {
                    setIcon(item, image)
                }
            } else {
                setIcon(item, image)
            }

            closeIcon.setImageResource(ThemeManager.getInstance().getDrawableResourceId(
                    R.drawable.hltheme_ic_x_mark))
            fileName.text = item.fileName

            // The whole row is the tap target for removal, not just the close icon.
            view.setOnClickListener {
                onclick.onClickToRemove(item)
            }
        }

        private fun setIcon(item: AttachItem, image: AppCompatImageView) {
            // Checks run in order: PDF, then video, and any other MIME type gets the generic file
            // icon.
            if (ExtensionConstants.isPDFMimeType(item.mimeType)) {
                image.setImageResource(ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_file_pdf_solid))
            } else if (ExtensionConstants.isVideoMimeType(item.mimeType)) {
                image.setImageResource(ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_videocam))
            } else {
                image.setImageResource(ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_file_solid))
            }
        }
    }
}
