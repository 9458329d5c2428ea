/*
 * Tracks whether the app is in the foreground from lifecycle onStart/onStop callbacks. It must be
 * registered as an observer of a lifecycle to receive them, and it reports false until the first
 * onStart.
 */
package com.renvevex.lime.hlsdk.misc

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import timber.log.Timber

object ApplicationForegroundStateChecker: DefaultLifecycleObserver {

    private var isAppInForeground = false

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        isAppInForeground = true
        Timber.d("Application is in foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        isAppInForeground = false
        Timber.d("Application is in background")
    }

    fun isAppInForeground(): Boolean {
        return isAppInForeground
    }
}
