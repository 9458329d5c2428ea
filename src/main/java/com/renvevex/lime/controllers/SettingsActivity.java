/*
 * Puts one HLSettingsFragment into android.R.id.content, the activity's root view.
 */
package com.renvevex.lime.controllers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvevex.lime.fragments.HLSettingsFragment;

/**
 * Shows the app preferences of {@link HLSettingsFragment}.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new HLSettingsFragment())
                    .commit();
        }
    }
}
