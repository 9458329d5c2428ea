/*
 * Binds a UiCallable to a contact row: the favorite star, an expandable action bar with per-action
 * visibility, the selection state, click listeners that forward to UiCallable callbacks, and the
 * avatar. Because holders are recycled, bindCallable sets every view state it touches on each
 * call, including background, enabled and color filter. cleanContact puts the row into a loading
 * placeholder state instead. showFavorites is fixed per holder and decides whether the favorite
 * frame and menu toggle appear.
 */
package com.renvevex.lime.adapters

import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renvevex.libballyhooj.client.models.LicenseType
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.misc.PictureManager

class ContactViewHolder (contactItemView: View, private val showFavorites: Boolean) : UiCallableViewHolder(contactItemView) {
    private val favoriteImgFrame = contactItemView.findViewById<FrameLayout>(R.id.contact_info_frame)
    private val contactMenuToggle = contactItemView.findViewById<View>(R.id.contact_menu_toggle)
    private val favoriteToggle = contactItemView.findViewById<ImageView>(R.id.contact_favorite_toggle)
    private val contactActionBar = contactItemView.findViewById<LinearLayout>(R.id.contact_actions_container)
    private val contactActionVideo = contactItemView.findViewById<TextView>(R.id.contact_action_video)
    private val contactActionAudio = contactItemView.findViewById<TextView>(R.id.contact_action_audio)
    private val contactActionMessage = contactItemView.findViewById<TextView>(R.id.contact_action_message)
    private val contactActionInvite = contactItemView.findViewById<TextView>(R.id.contact_action_invite)
    private val contactItemContainer = contactItemView.findViewById<View>(R.id.contact_item_container)

    fun cleanContact() {
        name.text = itemView.resources.getString(R.string.loading)
        // GONE collapses both info lines while the placeholder is shown.
        extendedInfo1.visibility = View.GONE
        extendedInfo2.visibility = View.GONE
        favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp)
        PictureManager.getInstance().loadImageIntoView(
            "",
            callerAvatar
        )
    }

    override fun bindCallable(callable: UiCallable) {
        // super runs first, so the settings below take precedence over anything it sets on the
        // same views.
        super.bindCallable(callable)
        // isActivated lets state-list drawables show the selected look.
        itemView.isActivated = callable.selected
        if (callable.callable.isFavorite) {
            favoriteToggle.setImageResource(R.drawable.ic_star_yellow_24dp)
        } else {
            favoriteToggle.setImageResource(R.drawable.ic_star_border_black_54a_24dp)
        }
        // The action bar follows expanded, and each action view below follows its own flag
        // independently.
        if (callable.expanded) {
            contactActionBar.visibility = View.VISIBLE
        } else {
            contactActionBar.visibility = View.GONE
        }

        contactActionMessage.visibility = if (callable.shouldShowActionMessage) View.VISIBLE else View.GONE
        contactActionInvite.visibility = if (callable.shouldShowActionInvite) View.VISIBLE else View.GONE
        contactActionVideo.visibility = if (callable.shouldShowActionVideo) View.VISIBLE else View.GONE
        contactActionAudio.visibility = if (callable.shouldShowActionAudio) View.VISIBLE else View.GONE

        contactItemContainer.background = ContextCompat.getDrawable(
            itemView.context,
            R.drawable.contact_background
        )
        // Background, enabled, clickable and color filter are reset on every bind, so a recycled
        // holder does not keep a previous row's state.
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
        itemView.isEnabled = true
        itemView.isClickable = true
        callerAvatar.colorFilter = null
        // INVISIBLE keeps the star frame's space, while the menu toggle collapses with GONE.
        favoriteImgFrame.visibility = if (showFavorites) View.VISIBLE else View.INVISIBLE
        contactMenuToggle.visibility = if (showFavorites) View.VISIBLE else View.GONE
        // Listeners are replaced on every bind so that each lambda captures the item currently
        // shown.
        favoriteImgFrame.setOnClickListener {
            callable.onFavoriteIconClicked()
        }
        contactActionInvite.setOnClickListener {
            callable.onInviteIconClicked()
        }
        contactActionVideo.setOnClickListener {
            callable.onVideoCallIconClicked()
        }
        contactActionAudio.setOnClickListener {
            callable.onAudioCallIconClicked()
        }
        contactActionMessage.setOnClickListener {
            callable.onMessageIconClicked()
        }
        contactItemContainer.setOnLongClickListener {
            // The Boolean from onItemLongClicked is returned to Android; true consumes the long
            // press.
            callable.onItemLongClicked.invoke(callable)
        }
        contactItemContainer.setOnClickListener {
            callable.onItemClicked.invoke(callable)
        }
        // A selected row shows a check icon in place of the avatar.
        if (callable.selected) {
            callerAvatar.setImageDrawable(
                ContextCompat.getDrawable(
                    callerAvatar.context,
                    R.drawable.ic_check_circle
                )
            )
        } else {
            // Device-licensed callables with no avatar URL get the device avatar; every other item
            // loads its avatar URL.
            if (callable.callable.licenseType == LicenseType.DEVICE &&
                TextUtils.isEmpty(callable.callable.avatarUrl)
            ) {
                PictureManager.getInstance().setDeviceAvatar(
                    callerAvatar
                )
            } else {
                PictureManager.getInstance().loadImageIntoView(
                    callable.callable.avatarUrl,
                    callerAvatar
                )
            }
        }
    }
}
