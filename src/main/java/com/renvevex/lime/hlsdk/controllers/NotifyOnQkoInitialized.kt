/*
 * Waits for a newly added telestration drawable to finish initializing. On success it posts the
 * drawable's uid to the view model; otherwise it logs an error.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationDrawable

import kotlinx.coroutines.delay

import timber.log.Timber

suspend fun InCallViewModel.notifyOnQkoInitialized(drawable: TelestrationDrawable) {
    // Poll the drawable every 300 ms, at most 11 times, until it reports being initialized
    var initializedSuccessfully =
        drawable.isInitialized
    // A drawable that is already initialized skips the loop. Otherwise the caller suspends for at
    // most about 3.3 s (11 × 300 ms).
    var attempts = 0
    while (!initializedSuccessfully && attempts <= 10) {
        attempts++
        delay(300)
        initializedSuccessfully = drawable.isInitialized
    }

    // Exactly one outcome happens: the uid is posted on success, and on timeout nothing is posted.
    if (initializedSuccessfully) _qkoAddedUid.postValue(drawable.uid)
    else Timber.e("Failed to init QKO after adding it: $drawable")
}
