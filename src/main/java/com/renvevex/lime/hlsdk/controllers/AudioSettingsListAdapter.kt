/*
 * Renders audio output choices as rows of the platform checked-list layout. The selected item gets
 * a white check mark, and every other row hides its mark with a transparent tint. The adapter
 * hands its own ArrayList to ArrayAdapter, so updateItems and getView work on that one list.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.audio_controls.AudioOutputTypeItem

/**
 * Adapter backing the audio settings list
 */
class AudioSettingsListAdapter(context: Context,
                               private val items: ArrayList<AudioOutputTypeItem>) : ArrayAdapter<AudioOutputTypeItem>(context, 0, items) {

    /**
     * Clears and refills the same list instead of swapping it, because ArrayAdapter keeps this
     * list reference; notifyDataSetChanged then asks the view to redraw.
     */
    fun updateItems(updated: List<AudioOutputTypeItem>) {
        items.clear()
        items.addAll(updated)
        notifyDataSetChanged()
    }

    /**
     * Reuses convertView when the list recycles a row, and inflates a fresh platform row only when
     * none is given.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false)
        }
        val checkedTextView = convertView!!.findViewById<View>(android.R.id.text1) as CheckedTextView
        // A null item is drawn as unselected.
        if (getItem(position)?.selected == true) {
            checkedTextView.isChecked = true
            checkedTextView.checkMarkTintList = ColorStateList.valueOf(Color.WHITE)
        } else {
            checkedTextView.isChecked = false
            checkedTextView.checkMarkTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        }
        // A non-empty name is shown as is; otherwise the resource id is looked up, with the
        // speakerphone string used when no id can be read.
        if (!getItem(position)?.name.isNullOrEmpty()) {
            checkedTextView.text = getItem(position)?.name
        } else {
            checkedTextView.text = context.getString(getItem(position)?.nameResourceId ?: R.string.audio_settings_menu_speakerphone)
        }
        return convertView!!
    }
}
