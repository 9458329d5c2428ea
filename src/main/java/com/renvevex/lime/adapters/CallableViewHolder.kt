/*
 * RecyclerView holder that shows a Callable's name, two optional info lines and an avatar.
 * bindCallable stores the item, then sets the name, both info lines and the reachability dimming.
 * It is open so that subclasses can extend it.
 */
package com.renvevex.lime.adapters

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.R

open class CallableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val name: TextView = itemView.findViewById(R.id.contactName)

    private val extendedInfo1: TextView = itemView.findViewById(R.id.extended_info_1)
    private val extendedInfo2: TextView = itemView.findViewById(R.id.extended_info_2)
    val callerAvatar: AppCompatImageView = itemView.findViewById(R.id.contact_avatarImage)


    /**
     * The last item bound; null until bindCallable runs.
     */
    var callable : Callable<*>? = null

    open fun bindCallable(callable: Callable<*>) {
        this.callable = callable

        setName(callable)
        setExtendedFirst(callable)
        setExtendedSecond(callable)
        setAlpha(callable)
    }

    private fun setAlpha(callable: Callable<*>) {
        // Unreachable items are faded to half: image alpha 128 of 255, and view alpha 0.5.
        if (callable.isReachable) {
            callerAvatar.imageAlpha = ALPHA_IMAGE_FULL
            name.alpha = ALPHA_FULL
            extendedInfo1.alpha = ALPHA_FULL
            extendedInfo2.alpha = ALPHA_FULL
        } else {
            callerAvatar.imageAlpha = ALPHA_IMAGE_HALF
            name.alpha = ALPHA_HALF
            extendedInfo1.alpha = ALPHA_HALF
            extendedInfo2.alpha = ALPHA_HALF
        }
    }

    private fun setExtendedSecond(callable: Callable<*>) {
        if (TextUtils.isEmpty(callable.extendedInfo2)) {
            // INVISIBLE rather than GONE keeps the empty line's space in the layout.
            extendedInfo2.visibility = View.INVISIBLE
        } else {
            extendedInfo2.visibility = View.VISIBLE
            extendedInfo2.text = callable.extendedInfo2
        }
    }

    private fun setExtendedFirst(callable: Callable<*>) {
        if (TextUtils.isEmpty(callable.extendedInfo1)) {
            extendedInfo1.visibility = View.INVISIBLE
        } else {
            extendedInfo1.visibility = View.VISIBLE
            extendedInfo1.text = callable.extendedInfo1
        }
    }

    private fun setName(callable: Callable<*>) {
        // The anonymous placeholder is used only for anonymous contacts with no name; any other
        // empty name is shown as it is.
        if (isAnonymous(callable) && callable.name.isNullOrEmpty()) {
            name.setText(R.string.anonymous)
        } else {
            name.text = callable.name
        }
    }

    private fun isAnonymous(callable: Callable<*>): Boolean {
        // && short-circuits, so the cast to BriefContact runs only for CONTACT items; the cast
        // throws if such an item is not a BriefContact.
        return (callable.type == Callable.CallableType.CONTACT
                && (callable as BriefContact).isAnonymous)
    }

    companion object {
        private const val ALPHA_IMAGE_FULL = 255
        private const val ALPHA_IMAGE_HALF = 128

        private const val ALPHA_FULL = 1.0F
        private const val ALPHA_HALF = 0.5F
    }

}
