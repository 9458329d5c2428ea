/*
 * Callbacks InAppUpdateManager uses to report cancelled, detected or downloaded updates.
 */
package com.renvevex.lime.misc.update

interface InAppUpdateListener {
    fun onGooglePlayStoreUpdateCanceled()
    fun onNonGooglePlayUpdateDetected()
    fun onUpdateDownloaded()
}
