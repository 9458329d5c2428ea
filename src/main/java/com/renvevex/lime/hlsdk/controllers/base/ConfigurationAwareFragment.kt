package com.renvevex.lime.hlsdk.controllers.base

import android.content.res.Configuration
import androidx.fragment.app.Fragment

abstract class ConfigurationAwareFragment : Fragment() {
    // Detach and re-attach so the view is rebuilt for the new configuration
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Both commits allow state loss, so a configuration change that arrives after state is
        // saved does not throw.
        parentFragmentManager.beginTransaction()
            .detach(this)
            .commitAllowingStateLoss()
        super.onConfigurationChanged(newConfig)
        parentFragmentManager.beginTransaction()
            .attach(this)
            .commitAllowingStateLoss()
    }
}
