/*
 * Shows a network-unavailable message in the best form available: a short Snackbar on an
 * Activity's root view, or, when that view or the Fragment's Activity is missing, an event on the
 * bus if something subscribes to it, else a toast.
 */
package com.talsatra.common.utils

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.common.NetworkUnavailableEvent
import com.talsatra.fieldbitcommon.R
import com.google.android.material.snackbar.Snackbar

object SnackBarUtil {

    fun showNetworkUnavailableSnackBarWithCheck() {
        // Posting only when a subscriber exists keeps the message from being lost when no screen
        // listens.
        if (FBEventBus.getBus().hasSubscriberForEvent(NetworkUnavailableEvent::class.java)) {
            FBEventBus.getBus().post(NetworkUnavailableEvent())
        } else {
            Toaster.show(R.string.network_unavailable_action)
        }
    }

    fun showNetworkUnavailableSnackBar(activity: Activity) {
        val rootView = activity.findViewById<View?>(android.R.id.content)?.rootView
        if (rootView != null) {
            Snackbar.make(rootView, R.string.network_unavailable_action, Snackbar.LENGTH_SHORT).show()
        } else {
            showNetworkUnavailableSnackBarWithCheck()
        }
    }

    fun showNetworkUnavailableSnackBar(fragment: Fragment) {
        fragment.activity?.let { showNetworkUnavailableSnackBar(it) } ?: run { showNetworkUnavailableSnackBarWithCheck() }
    }
}
