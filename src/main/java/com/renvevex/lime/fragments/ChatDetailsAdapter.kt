/*
 * Adapter that shows each User's name and avatar in a chat_details_row, reusing the row view the
 * list hands back when one is offered.
 */
package com.renvevex.lime.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.R
import com.renvevex.lime.misc.PictureManager

class ChatDetailsAdapter
    (
    myContext: Context,
    items: MutableList<out User>
    ) : ArrayAdapter<User>(myContext, R.layout.chat_details_row, items as MutableList<User>) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var retView: View? = convertView

        val myInflater = LayoutInflater.from(context)
        // A recycled row is reused as is; a new row is inflated without being attached to parent.
        retView = convertView ?: myInflater.inflate(R.layout.chat_details_row, null)

        val userName = retView?.findViewById<TextView>(R.id.user_name)
        val avatarImage = retView?.findViewById<AppCompatImageView>(R.id.user_avatar_image)

        // A row lacking either view is returned without being filled.
        if (userName != null && avatarImage != null) {
            // A missing item or a null name shows the literal text "name"; a null avatar URL
            // passes an empty string on to PictureManager.
            val name = getItem(position)?.name ?: "name"
            userName.text = name
            PictureManager.getInstance().loadImageIntoView(getItem(position)?.avatarUrl ?: "", avatarImage)
        }

        return retView!!
    }

}
