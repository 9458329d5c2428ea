package com.renvevex.lime

import android.view.View
import android.widget.TextView
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The Welcome screen's jobs from the start: the lookup of a name gives the password field (another name hides it),
 * an empty or a wrong password, forgot password opens the reset page, a PIN of the data centre chosen in
 * the dropdown (eu1), entered for a user, signs the device in there.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WelcomeJobsTest : DeviceJobTest() {
    @Test
    fun passwordChecksResetPageAndPin() {
        DeviceJob(folder).start().use { job ->
            job.run("allow", "type signin_email_or_username_txt ann@acme.test", "tap Sign in", "wait Forgot password?",
                "tap Sign in", "wait This field is required.", "tap Forgot password?", "wait 2")
            assertTrue(job.printed.contains("Browser shows https://app-link.vendor.example/forgot-password (200)"))
            job.run("type signin_password_txt Wrong-pass1", "tap Sign in", "wait Check your user name and password.",
                "tap OK", "type signin_email_or_username_txt cy@acme.test")
            assertFalse(job.device.activity!!.findViewById<View>(R.id.signin_password_layout).isShown)

            job.run("tap Activate this device using a PIN", "wait enter this PIN", "tap auto_complete_data_center", "tap eu1", "wait 09:")
            val pin = job.device.activity!!.findViewById<TextView>(R.id.pin_text).text.toString()
            assertTrue(job.standins.galdr.activatePin(pin, 101))
            job.run("wait Bo Brandt")
            assertTrue(job.device.activity is AppMainScreen)
            assertEquals("eu1", SharedPrefsUtil.readSharedSetting(job.device.app, "hl_data_center", null))
        }
    }
}
