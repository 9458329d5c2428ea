/*
 * Checks how InAppUpdateManager reads a cached version file for a build installed with no recorded
 * installer. updatesDetectedWith prepares an activity and stores the file plus a fresh download
 * time in shared settings. It then runs checkForUpdate and counts the calls to
 * onNonGooglePlayUpdateDetected.
 */
package com.renvevex.lime.misc.update

import androidx.appcompat.app.AppCompatActivity
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InAppUpdateManagerTest {

    @Test
    fun aDownloadedApkIsToldOfTheHigherVersionInTheVersionFile() {
        // The apk entry's version_code of 99000 is above the installed build, giving one
        // detection. The vuzix entry, at version_code 1, plays no part in the result.
        assertEquals(1, updatesDetectedWith(
            """{"android":{"apk":{"current_version":"99.0","version_code":99000},"vuzix":{"current_version":"1.0","version_code":1}}}"""))
    }

    @Test
    fun aVersionFileWithoutTheApkEntryTellsOfNoUpdate() {
        // the file lists only the Vuzix store build
        assertEquals(0, updatesDetectedWith("""{"android":{"vuzix":{"current_version":"99.0","version_code":99000}}}"""))
    }

    private fun updatesDetectedWith(versionFile: String): Int {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // installed from a downloaded APK: no installer recorded
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, null, null)
        // fetched within the day, so the cached file is compared without a download
        SharedPrefsUtil.saveSharedSetting(activity, "hl_last_version_download_time", System.currentTimeMillis())
        SharedPrefsUtil.saveSharedSetting(activity, "hl_version_file", versionFile)
        // Only onNonGooglePlayUpdateDetected counts. The count is returned right after
        // checkForUpdate, so the detection has to be reported during that call.
        var detected = 0
        InAppUpdateManager(activity, object : InAppUpdateListener {
            override fun onGooglePlayStoreUpdateCanceled() {}
            override fun onNonGooglePlayUpdateDetected() { detected++ }
            override fun onUpdateDownloaded() {}
        }).checkForUpdate()
        return detected
    }
}
