/*
 * Binds an image chat message to a recycled row. bind first sets the header (date, sender name,
 * avatar) and the download progress bar, then picks an image source and installs click handlers. A
 * pending message, one with no server id, loads its local resource with its own MIME type, and a
 * sent message loads its thumbnail. Picasso handles natively supported image types; on Android Q
 * and later a video gets a thumbnail from the content resolver, and anything else shows only a
 * placeholder.
 */
package com.renvevex.lime.hlsdk.message

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.squareup.picasso.Picasso
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.ResourceManager

import timber.log.Timber

class ChatImageViewHolder(view: View) : AbsChatViewHolder(view) {
    override fun bind(chatMessageUi: ChatMessageItem, showDate: Boolean) {
        // Throws IllegalArgumentException for any other ChatMessageItem, and smart-casts the
        // parameter to ChatMessageUi for the rest of the method.
        require(chatMessageUi is ChatMessageUi)
        super.bind(chatMessageUi, showDate)

        setupInfoViews(showDate, chatMessageUi)
        setupImageView(chatMessageUi)
    }

    private fun setupInfoViews(showDate: Boolean, chatMessageUi: ChatMessageUi) {
        val dateText: TextView = view.findViewById(R.id.date_text)
        val userNameText = view.findViewById<TextView>(R.id.user)
        val avatar = view.findViewById<FrameLayout>(R.id.avatar)
        val resourceNameText = view.findViewById<TextView>(R.id.resource_name)

        // Set on every bind because holders are reused, so a bar left visible by an earlier
        // downloading message is hidden again.
        view.findViewById<ProgressBar>(R.id.message_progress_bar).visibility =
            if (chatMessageUi.isDownloading) View.VISIBLE else View.GONE
        resourceNameText.text = chatMessageUi.messageAttachment?.contentName

        // When showDate is false, the old date and name text stay in the views but are hidden.
        showInfoViews(showDate, dateText, avatar, userNameText)
        if (showDate) {
            dateText.text = chatMessageUi.timestamp.formatLong()
            // A null participant, or one with no name, shows an empty name.
            val name = chatMessageUi.participant?.name ?: ""
            userNameText.text = name

            PictureManager.getInstance()
                .loadAvatarIntoInCallView(view.context, avatar, chatMessageUi.participant)
        }
    }

    private fun showInfoViews(
        show: Boolean,
        date: TextView,
        avatar: FrameLayout,
        userName: TextView
    ) {
        date.visibility = if (show) View.VISIBLE else View.GONE
        userName.visibility = if (show) View.VISIBLE else View.GONE
        // INVISIBLE keeps the avatar's layout space, unlike the GONE used for the date and name.
        avatar.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    private fun setupImageView(chatMessageUi: ChatMessageUi) {
        val imageView = view.findViewById<AppCompatImageView>(R.id.chat_image)
        // With no attachment, the JPEG default picks the placeholder and the load path.
        val mimeType = chatMessageUi.messageAttachment?.mimeType ?: "image/jpeg"
        val placeHolderId: Int = ResourceManager.getPlaceholderBasedOnMimeType(mimeType)

        // Thumbnails are loaded as JPEG regardless of the attachment type
        load(
            if (chatMessageUi.isPendingMessage()) {
                // Pending message: the full local resource, typed by the attachment's MIME type
                // (for example a video, which takes the thumbnail branch in load).
                chatMessageUi.messageAttachment?.resourceUri
            } else {
                chatMessageUi.messageAttachment?.thumbnailUri
            }, if (chatMessageUi.isPendingMessage()) mimeType else "image/jpeg", placeHolderId, imageView
        )

        setImageClickListeners(imageView, chatMessageUi)
    }

    private fun generateThumbnailFromResourceUri(uri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            // ContentResolver.loadThumbnail needs API 29, which load checks. Any failure is logged
            // and gives null, so the placeholder stays.
            bitmap = view.context.contentResolver.loadThumbnail(uri, Size(512,512), null)
        }catch(e:Exception){
            Timber.e(e)
        }
        return bitmap
    }

    private fun load(
        messageUri: Uri?,
        mimeType: String,
        placeHolderId: Int,
        imageView: AppCompatImageView
    ) {
        // Cancels any request still running for this reused view, so an earlier message's image
        // can't land on it later.
        Picasso.get().cancelRequest(imageView)
        if (ExtensionConstants.isNativelySupportedImageType(mimeType)) {
            Picasso.get().load(messageUri)
                .resize(512, 512)
                .centerInside()
                .placeholder(placeHolderId)
                .transform(PictureManager.ExifTransformation(imageView.context, messageUri))
                .into(imageView)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && messageUri != null && ExtensionConstants.isVideoMimeType(mimeType)) {
            // The placeholder is set first and is replaced only if a thumbnail bitmap comes back.
            imageView.setImageResource(placeHolderId)
            val bitmap = generateThumbnailFromResourceUri(messageUri)
            bitmap?.let {
                imageView.setImageBitmap(it)
            }
        } else {
            // Reached for unsupported types, and for videos below Android Q or with a null URI.
            imageView.setImageResource(placeHolderId)
        }
    }

    private fun setImageClickListeners(imageView: AppCompatImageView, chatMessageUi: ChatMessageUi){
        // Set again on each bind, so the lambdas capture the message bound now.
        imageView.setOnClickListener {
            chatMessageUi.onItemClick(chatMessageUi, imageView.context)
        }

        imageView.setOnLongClickListener {
            chatMessageUi.onItemLongClick(it, chatMessageUi)
            // Returning true marks the long press as consumed.
            true
        }
    }

}
