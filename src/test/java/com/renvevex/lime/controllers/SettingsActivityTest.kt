/*
 * Opens the settings screen, turns on the debug mode switch in its preference fragment and checks
 * that the value is stored as true under debug_mode in the default shared preferences.
 */
package com.renvevex.lime.controllers

import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.renvevex.lime.fragments.HLSettingsFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @Test
    fun debugModeSwitchIsStoredWhereTheCallScreenReadsIt() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The settings fragment is looked up in the activity's content container; the cast fails
        // if another fragment sits there.
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as HLSettingsFragment
        fragment.findPreference<SwitchPreferenceCompat>("debug_mode")!!.performClick()
        // InCallActivity and OptionsDialogViewModel read this key from the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("debug_mode", false))
    }
}
