/*
 * Checks under Robolectric that the manifest's intent filters send each kind of link to the
 * activity that parses it, and that three file-provider authorities give content URIs for files in
 * the app's external cache and files folders. Every link assertion goes through opens. opens
 * builds a browsable VIEW intent, resolves it through the package manager and returns the matching
 * activity's class name.
 */
package com.renvevex.lime

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.talsatra.common.utils.AndroidUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the manifest declares for the code: the links it parses reach it, and its file providers share the app's files. */
@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * With flags 0, resolveActivity returns null when no filter matches, so the safe-call chain
     * yields null rather than throwing, and the last link assertion relies on that.
     */
    private fun opens(link: String) = app.packageManager.resolveActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), 0
    )?.activityInfo?.name

    @Test
    fun linksReachTheActivitiesThatParseThem() {
        assertEquals("com.renvevex.lime.controllers.AppMainScreen", opens("https://applink.vendor.example/open/recents_page"))
        // the missed-call summary notification's link (NotificationUtil)
        assertEquals("com.renvevex.lime.controllers.AppMainScreen", opens("https://portal.example/open/recents_page"))
        // The custom-scheme redirect with a code goes to the Welcome screen, not to the main
        // screen.
        assertEquals("com.renvevex.lime.controllers.welcome.WelcomeActivity", opens("net.torvator.aristocrat://oauth?code=1"))
        assertEquals("com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity",
            opens("https://applink.vendor.example/knowledge/12/345"))
        assertEquals("com.renvevex.lime.controllers.session.ConnectingToHelpSpaceActivity", opens("https://r.meetlinks.example/x"))
        // A path on the link host that no filter declares resolves to no activity at all.
        assertEquals(null, opens("https://applink.vendor.example/elsewhere"))
    }

    @Test
    fun fileProvidersShareTheAppsFiles() {
        val photo = File(app.externalCacheDir, "photo.jpg").apply { writeText("") }
        // A fresh files folder has no logs folder, so mkdirs must run before writeText, or the
        // write fails.
        val log = File(app.filesDir, "logs/app.log").apply { parentFile!!.mkdirs(); writeText("") }
        assertEquals("net.torvator.aristocrat.fileprovider",
            FileProvider.getUriForFile(app, "net.torvator.aristocrat.fileprovider", log).authority)
        // ResourceManager picks its authority itself; the assertion pins which one it picks.
        assertEquals("net.torvator.aristocrat.hl.fileprovider", ResourceManager.getUriForFile(app, photo).authority)
        assertEquals("net.torvator.aristocrat.com.talsatra.provider",
            AndroidUtils.getNewFileUri(app, Uri.fromFile(photo))?.authority)
    }
}
