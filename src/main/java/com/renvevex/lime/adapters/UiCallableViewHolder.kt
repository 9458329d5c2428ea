/*
 * Base holder for callable rows: bindCallable stores the item's callable, then fills the name, the
 * two extended info lines and the transparency from it. Subclasses such as the group holder call
 * it first and then set up their own views. Unreachable callables are drawn at half opacity.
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
import com.renvevex.lime.contactdata.UiCallable

open class UiCallableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        private const val ALPHA_FULL = 1f
        private const val ALPHA_HALF = .5f
        /**
         * Image alpha runs from 0 to 255, so 128 gives about the same half opacity as the 0.5 view
         * alpha.
         */
        private const val ALPHA_IMAGE_FULL = 255
        private const val ALPHA_IMAGE_HALF = 128
    }

    val name: TextView = itemView.findViewById(R.id.contactName)
    val extendedInfo1: TextView = itemView.findViewById(R.id.extended_info_1)
    val extendedInfo2: TextView = itemView.findViewById(R.id.extended_info_2)
    val callerAvatar: AppCompatImageView = itemView.findViewById(R.id.contact_avatarImage)
    /**
     * Set on each bind; it is null until the first one.
     */
    var callable: Callable<*>? = null

    open fun bindCallable(callable: UiCallable) {
        this.callable = callable.callable
        setName(callable.callable)
        setExtendedFirst(callable.callable)
        setExtendedSecond(callable.callable)
        setAlpha(callable.callable)
    }

    private fun setAlpha(callable: Callable<*>) {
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
        // TextUtils.isEmpty treats null and empty alike, and INVISIBLE keeps the line's space in
        // the layout when there is no text.
        if (TextUtils.isEmpty(callable.extendedInfo2)) {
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
        if (isAnonymous(callable)) {
            name.setText(R.string.anonymous)
        } else {
            name.text = callable.name
        }
    }

    /**
     * Only CONTACT callables are cast to BriefContact and checked. Every other type is shown by
     * its name.
     */
    private fun isAnonymous(callable: Callable<*>): Boolean {
        if (callable.type == Callable.CallableType.CONTACT) {
            return (callable as BriefContact).isAnonymous
        }
        return false
    }
}
