/*
 * Binds an on-call group row. After the shared name, info and alpha setup it sets the favorite
 * star, a highlighted background and click handlers that call back into the bound UiCallable.
 */
package com.renvevex.lime.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.misc.PictureManager

class GroupViewHolder(itemView: View, private var showFavorites: Boolean) : UiCallableViewHolder(itemView) {
    private val favoriteToggle: ImageView = itemView.findViewById(R.id.contact_favorite_toggle)
    private val favoriteImgFrame: FrameLayout = itemView.findViewById(R.id.contact_info_frame)
    private val onCallGroupIndicator: AppCompatImageView = itemView.findViewById(R.id.on_call_group_indicator)

    override fun bindCallable(callable: UiCallable) {
        super.bindCallable(callable)
        favoriteToggle.setImageResource(
                if (callable.callable.isFavorite) R.drawable.ic_star_yellow_24dp
                else R.drawable.ic_star_border_black_54a_24dp)
        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.highlighted_row_background_color))
        itemView.isEnabled = true
        itemView.isClickable = true
        // Color filters are cleared so no tint from an earlier bind of this recycled view remains.
        callerAvatar.colorFilter = null
        onCallGroupIndicator.colorFilter = null

        // INVISIBLE rather than GONE keeps the frame's space, so rows line up whether or not
        // favorites are shown.
        favoriteImgFrame.visibility = if (showFavorites) View.VISIBLE else View.INVISIBLE

        // Listeners are set again on every bind so they call the item now bound, not one from an
        // earlier position.
        favoriteImgFrame.setOnClickListener {
            callable.onFavoriteIconClicked()
        }
        itemView.setOnClickListener { callable.onGroupClicked() }
        itemView.setOnLongClickListener { callable.onGroupLongClicked() }
        PictureManager.getInstance().loadImageIntoView(callable.callable.avatarUrl, callerAvatar)
    }
}
