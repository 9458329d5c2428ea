/*
 * Shows the app's settings screen by inflating the preferences XML resource into a preference
 * fragment.
 */
package com.renvevex.lime.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.renvevex.lime.R;

public class HLSettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

}
