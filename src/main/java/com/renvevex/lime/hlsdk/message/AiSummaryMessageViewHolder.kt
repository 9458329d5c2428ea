/*
 * Binds an AI summary entry into a chat list row. It checks the item type, shows or hides the
 * date, author and avatar, renders the summary as Markdown and wires up the share button. The
 * summary text scrolls inside the list: touching it stops the parent from intercepting the touch.
 * A gesture listener then hands the touch back to the parent once the text can't scroll any
 * further in the drag's direction.
 */
package com.renvevex.lime.hlsdk.message

import android.text.method.ScrollingMovementMethod
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.misc.PictureManager

import io.noties.markwon.Markwon

import timber.log.Timber

import kotlin.math.sign

class AiSummaryMessageViewHolder(
    view: View,
    private val markwon: Markwon
) : AbsChatViewHolder(view) {

    override fun bind(chatMessageUi: ChatMessageItem, showDate: Boolean) {
        // Any other ChatMessageItem type throws IllegalArgumentException, so the adapter must
        // route only AiSummaryMessageUi items to this holder.
        require(chatMessageUi is AiSummaryMessageUi)
        super.bind(chatMessageUi, showDate)

        setupInfoViews(showDate, chatMessageUi)
        showSummary(chatMessageUi)
    }

    private fun setupInfoViews(showDate: Boolean, chatMessageUi: AiSummaryMessageUi) = with(view) {
        val dateTxt: TextView = findViewById(R.id.date_text)
        val userTxt = findViewById<TextView>(R.id.user)
        val userAvatar = findViewById<FrameLayout>(R.id.avatar)

        showInfoViews(showDate, dateTxt, userAvatar, userTxt)
        if (showDate) {
            dateTxt.text = chatMessageUi.timestamp.formatLong()
            userTxt.text = chatMessageUi.participant?.name ?: ""

            PictureManager.getInstance().loadAvatarIntoInCallView(context, userAvatar, chatMessageUi.participant)
        }
    }

    private fun showInfoViews(show: Boolean, date: TextView, avatar: FrameLayout, userName: TextView) {
        date.visibility = if (show) View.VISIBLE else View.GONE
        userName.visibility = if (show) View.VISIBLE else View.GONE
        // The avatar uses INVISIBLE rather than GONE, so the space it takes in the layout is kept
        // while it is hidden.
        avatar.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    private fun showSummary(message: AiSummaryMessageUi) {
        val txtMessage = view.findViewById<TextView>(R.id.message)
        markwon.setMarkdown(txtMessage, message.message)
        txtMessage.movementMethod = ScrollingMovementMethod()
        val gestureDetector = GestureDetector(itemView.context, SummaryScrollDetector(txtMessage))
        txtMessage.setOnTouchListener { v, event ->
            itemView.parent.requestDisallowInterceptTouchEvent(true)
            gestureDetector.onTouchEvent(event)
            // Returning false leaves the event unconsumed, so the TextView's own scrolling
            // movement method still handles it.
            false
        }

        view.findViewById<View>(R.id.share_to_chat).setOnClickListener {
            Timber.d("Share AI summary to chat clicked")
            message.onShareToChatClick(message.message)
        }
    }

    private inner class SummaryScrollDetector(private val textView: TextView) : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // distanceY is the previous position minus the current one, so dragging the finger up
            // gives a positive value and sign 1. That asks whether the text can scroll further
            // down. At the end of the text the parent list may intercept again and scroll itself.
            if (!textView.canScrollVertically(distanceY.sign.toInt())) {
                itemView.parent.requestDisallowInterceptTouchEvent(false)
            }
            return false
        }

    }


}
