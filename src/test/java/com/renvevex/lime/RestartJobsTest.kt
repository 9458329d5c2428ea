package com.renvevex.lime

import com.renvevex.lime.controllers.AppMainScreen
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * A start on a device that kept a sign-in (its device folder holds the saved refresh token): the main screen comes
 * without Welcome; the versions file names a newer version than the app's, so the update banner shows.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class RestartJobsTest : DeviceJobTest() {
    @Test
    fun savedSignInOpensMainScreenWithUpdateBanner() {
        val data = folder.newFile().apply {
            writeText(File("stubs/standin/data.json").readText().replace("\"version_code\": 4041", "\"version_code\": 4050"))
        }
        val deviceDir = folder.newFolder()
        System.setProperty("device.dir", deviceDir.path)
        try {
            DeviceJob(folder, data).use { job ->
                File(deviceDir, "data/shared_prefs").mkdirs()
                File(deviceDir, "data/shared_prefs/com.renvevex.lime.PREFERENCE_FILE_KEY.xml").writeText("<map><string " +
                    "name=\"pref_refreshToken\">${job.standins.accounts.issue(101, 0)[1]}</string></map>")
                job.start().run("wait Bo Brandt", "wait A new version is available from your app store.")
                assertTrue(job.device.activity is AppMainScreen)
                assertTrue(!job.printed.contains("WelcomeActivity"))
            }
        } finally {
            System.clearProperty("device.dir")
        }
    }
}
