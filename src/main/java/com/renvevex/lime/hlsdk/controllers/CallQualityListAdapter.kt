/*
 * Shows each call quality status as a one-line text row with a localized label.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.R

/**
 * Adapter backing the call quality list
 */
class CallQualityListAdapter(context: Context, list: Array<HLCallQuality.Status>) : ArrayAdapter<HLCallQuality.Status>(context, 0, list) {

    /**
     * Reuses convertView when given and inflates a simple_list_item_1 row otherwise.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
        }
        val textView = convertView!!.findViewById<TextView>(android.R.id.text1)
        // The when is used as an expression, so it must cover null and every Status value, and a
        // new Status needs a branch here. Null, UNKNOWN and AUDIO_PLUS all show the audio-plus
        // label, while R480P maps to SD video and R720P to HD video.
        textView.text = when (getItem(position)) {
            null, HLCallQuality.Status.UNKNOWN -> context.getString(R.string.call_quality_menu_audio_plus)
            HLCallQuality.Status.AUDIO_PLUS -> context.getString(R.string.call_quality_menu_audio_plus)
            HLCallQuality.Status.R480P -> context.getString(R.string.call_quality_menu_sd_video)
            HLCallQuality.Status.R720P -> context.getString(R.string.call_quality_menu_hd_video)
        }
        return convertView!!
    }
}
