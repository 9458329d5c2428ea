/*
 * Lists contacts that can be invited to a video session, using one row layout inflated through the
 * owning fragment. The row whose callable id equals the fragment's current contact id is marked
 * with a tinted check icon, and tapping it shows an already-in-call toast. Tapping any other
 * loaded row asks the fragment to send an invite. Placeholder rows for items not yet paged in show
 * a loading label and ignore taps.
 */
package com.renvevex.lime.adapters

import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.R
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.controllers.InviteContactToVideoSession
import com.renvevex.lime.misc.PictureManager
import com.renvevex.lime.misc.Util

class SimpleContactDataAdapter (private val fragment: InviteContactToVideoSession) :
        PagedListAdapter<Callable<*>, RecyclerView.ViewHolder> (CallableDiffCallback) {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ph: Callable<*>? = getItem(position)
        if (ph != null) {
            (holder as ContactHolder).bindCallable(ph)
        } else {
            (holder as ContactHolder).clear()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = fragment.layoutInflater.inflate(R.layout.invite_contact_item, parent, false)
        return ContactHolder(view)
    }

    inner class ContactHolder(itemView: View) : CallableViewHolder(itemView), View.OnClickListener {
        private var isContactInCall: Boolean = false
        /**
         * True while the row shows a placeholder; onClick checks it to ignore taps.
         */
        private var isNull: Boolean = false

        init {
            itemView.setOnClickListener(this)
        }

        override fun bindCallable(callable: Callable<*>) {
            super.bindCallable(callable)

            this.callable = callable

            // The id is cast to Int for the comparison, so a callable whose id has another type
            // throws here.
            isContactInCall = callable.id as Int == fragment.currentContactId
            if (isContactInCall) {
                callerAvatar.setImageResource(R.drawable.ic_check_circle_black_54a_24dp)
                callerAvatar.setColorFilter(Util.getAttributeColor(fragment.requireContext(), R.attr.colorPrimary))
            } else {
                callerAvatar.clearColorFilter()
                PictureManager.getInstance()
                        .loadImageIntoView(callable.avatarUrl, callerAvatar)
            }
            isNull = false
        }

        /**
         * Used for items not yet loaded; it clears the tint so a check mark from an earlier bind
         * does not remain.
         */
        fun clear() {
            name.setText(R.string.loading)
            callerAvatar.clearColorFilter()
            PictureManager.getInstance().loadImageIntoView("", callerAvatar)
            isNull = true
        }

        override fun onClick(v: View) {
            if (isNull) return

            if (isContactInCall) {
                (fragment.requireActivity() as ClientActivity).showToast(R.string.user_already_in_call, callable!!.name)
            } else {
                fragment.sendInvite(callable)
            }
        }
    }
}
