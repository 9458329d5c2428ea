/*
 * Shows call quality labels in a list. ArrayAdapter inflates each row from the selection layout
 * and binds the text. Each row is then checked when its position equals the preselected index, and
 * it gets an icon picked by position. Positions also serve as stable item ids.
 */
package com.renvevex.lime.hlsdk.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import androidx.appcompat.widget.AppCompatImageView
import com.renvevex.lime.hlsdk.R

class CallQualityArrayAdapter(context: Context, statuses: Array<CharSequence>, private val selected: Int): ArrayAdapter<CharSequence>(context, R.layout.hl_call_quality_selection_layout, R.id.call_quality_text, statuses) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val icon: AppCompatImageView = v.findViewById(R.id.call_quality_icon)
        val checkedText: CheckedTextView =
            v.findViewById(R.id.call_quality_text)
        // A selected index outside the list's positions leaves every row unchecked.
        checkedText.isChecked = position == selected
        // Positions 0, 1 and 2 get the HD, SD and audio-plus icons. Later positions set no icon.
        when(position) {
            0 -> icon.setImageResource(R.drawable.hltheme_ic_call_quality_hd)
            1 -> icon.setImageResource(R.drawable.hltheme_ic_call_quality_sd)
            2 -> icon.setImageResource(R.drawable.hltheme_ic_call_quality_audio_plus)
        }
        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
