/*
 * Shows the in-call preference screen inside a custom layout with its own close button. The layout
 * is inflated first, the preference list built by the superclass is added into its frame, and
 * changing the "video_stats" preference toggles the host activity's debug display.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.renvevex.lime.hlsdk.R

class InCallSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.in_call_preferences, rootKey)

        // Returning true lets the preference store the new value; the cast requires the host
        // activity to be an InCallActivity.
        findPreference<Preference>("video_stats")?.setOnPreferenceChangeListener { _, _ ->
            (activity as InCallActivity).toggleDebugDisplay()
            true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_in_call_settings, container, false)

        view.findViewById<AppCompatButton>(R.id.close_settings).setOnClickListener {
            // Closing removes this fragment and hides the button's parent view.
            parentFragmentManager.beginTransaction().remove(this).commit()
            (it.parent as? View)?.visibility = View.GONE
        }

        val settingsFrame = view.findViewById<ViewGroup>(R.id.settings_frame_layout)
        // The superclass builds the preference list view, which is nested in the frame so it sits
        // below the custom close button.
        val prefView = super.onCreateView(inflater, container, savedInstanceState)
        settingsFrame.addView(prefView)
        return view
    }
}
