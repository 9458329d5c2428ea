package com.renvevex.lime

import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.MyAccountActivity
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.controllers.welcome.WelcomeActivity
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.services.HLApiProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

internal val SIGN_IN = arrayOf("allow", "type signin_email_or_username_txt ann@acme.test", "tap Sign in", "wait Password",
    "type signin_password_txt Secret123!", "tap Sign in", "wait Sign out")

/**
 * The main screen's drawer from the start: switching to the other workspace (its disclaimer accepted) shows
 * that workspace's title and contacts; About; feedback goes to the mail app; the debug setting is
 * stored; the server's log request gets the logs uploaded; sign-out goes back to Welcome and the server's
 * connection ends.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainScreenJobsTest : DeviceJobTest() {
    @Test
    fun drawerJobs() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "tap Harbor Labs", "wait Calls in Harbor Labs may be recorded.", "tap Accept", "wait Dee Dunn",
                "tap Navigate up", "tap About", "wait Version 17.4.0-1", "back", "tap Navigate up", "tap Send feedback",
                "tap Navigate up", "tap Settings", "tap Debug mode", "back")
            assertTrue(job.printed.contains("Mail app: a mail to support@example.com, subject \"Lime feedback\""))
            assertTrue(PreferenceManager.getDefaultSharedPreferences(job.device.app).getBoolean("debug_mode", false))
            assertEquals(1, job.standins.galdr.requestLogs(101))
            repeat(30) { if (!job.printed.contains("ann diagnostic_upload_log_file")) job.run("wait 1") }
            assertTrue(job.printed.contains("ann diagnostic_upload_log_file"))
            job.run("tap Navigate up", "tap Sign out", "wait Thank you for downloading")
            assertTrue(job.device.activity is WelcomeActivity)
            assertTrue(job.printed.contains("conn_unregister"))
        }
    }
}

/** On a device with no mail app (-Ddevice.office=false): Send feedback says so. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class NoMailAppJobTest : DeviceJobTest() {
    @Test
    fun feedbackWithoutMailApp() {
        System.setProperty("device.office", "false")
        try {
            DeviceJob(folder).start().use { it.run(*SIGN_IN, "tap Send feedback", "wait No email app is installed.") }
        } finally {
            System.clearProperty("device.office")
        }
    }
}

/**
 * My Account opened by its link while the main screen is up: its name, location and password change, a wrong current
 * password refused; OK on the refusal's alert leaves the location edited before it as it is; the password fields show
 * dots. The screen names the enterprise's product name from its branding.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class MyAccountJobTest : DeviceJobTest() {
    @Test
    fun profileAndPasswordChange() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "open https://applink.vendor.example/open/account_page",
                "wait You can call your team with Acme Assist.", "tap Display name",
                "type account_string Ann Lee", "tap OK", "wait Ann Lee",
                "tap Location", "type account_string Denver North", "tap OK", "wait Denver North",
                *password("Wrong-pass1"), "wait Wrong password.", "tap OK", *password("Secret123!"),
                "wait Your password has been changed.")
            val account = job.device.activity as MyAccountActivity
            assertEquals("Denver North", account.findViewById<TextView>(R.id.my_account_location).text.toString())
            for (id in listOf(R.id.my_account_old_password, R.id.my_account_new_password, R.id.my_account_new_password_conf)) {
                assertTrue(account.findViewById<TextView>(id).transformationMethod is PasswordTransformationMethod)
            }
        }
    }

    private fun password(current: String) = arrayOf("type my_account_old_password $current",
        "type my_account_new_password New-pass1!", "type my_account_new_password_conf New-pass1!", "tap Change password")
}

/**
 * The star of a favourite on Team (the on-call group Field Experts) takes it off Favorites, and a second tap puts
 * it back; the toolbar's Invite sends the personal room's link to an e-mail address; a procedure-state push posts
 * its notification, which opens the workbox.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class ContactsInviteAndPushJobsTest : DeviceJobTest() {
    @Test
    fun favouriteInviteAndProcedurePush() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "tap Team", "tap contact_info_frame", "tap Favorites", "wait 3")
            assertFalse("Field Experts" in job.device.shownTexts(job.device.activity!!.window.decorView))
            job.run("tap Team", "tap contact_info_frame", "tap Favorites", "wait Field Experts")
            job.run("tap Invite", "deny", "type participant_name Gus", "type email gus@example.com",
                "tap my_help_space_invite_button", "wait 3")
            assertTrue(job.printed.contains("ann link_send"))
            assertTrue(job.printed.contains("Toast: Invitation sent to gus@example.com."))
            job.run("""push lime={"action":"workbox-message-received","type":"ProcedureState","procedure_state":"STARTED",""" +
                """"workbox_id":1001,"target_user_id":101,"workbox_title":"Pump 4 leak","avatar_url":"","user_name":"Bo Brandt"}""",
                "notification Bo Brandt started the procedure", "wait Pump 4 leak")
            assertTrue(job.device.activity is ContainerActivity)
        }
    }
}

/**
 * The main server's global_refresh: the curtain "Refreshing your account…" shows while the app signs in again with its
 * saved refresh token, and the refresh token it keeps afterwards still signs in (as a restart or a meeting link does).
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class GlobalRefreshJobTest : DeviceJobTest() {
    @Test
    fun refreshSignsInAgainAndKeepsAWorkingRefreshToken() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back")
            val before = job.printed.length
            job.standins.galdr.refresh(101, "global")
            job.run("wait Refreshing your account", "wait 5")
            assertTrue(job.printed.substring(before).contains("ann user_refresh_token"))
            val saved = SharedPrefsUtil.readSharedSetting(job.device.app, "pref_refreshToken", "")
            assertNotNull(job.standins.accounts.refresh(saved))
        }
    }
}

/**
 * Five minutes in the background drop the main server's connection (the app's own timer). Back in the app while a
 * REST call waits, HLApiProvider and ActivityMonitor both want to sign in on the new connection; they do not sign in
 * at once with the same refresh token, the new one is kept, so Ann stays signed in and the next sign-in still works.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class BackgroundReconnectJobTest : DeviceJobTest() {
    @Test
    fun returnAfterFiveMinutesAwayStaysSignedIn() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "home")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
            HLApiProvider.authenticate()
            job.run("launch", "wait 10")
            assertTrue(job.device.activity is AppMainScreen)
            val saved = SharedPrefsUtil.readSharedSetting(job.device.app, "pref_refreshToken", "")
            assertNotNull(job.standins.accounts.refresh(saved))
        }
    }
}
