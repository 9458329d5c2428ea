package com.renvevex.lime

import com.renvevex.lime.controllers.AppMainScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import standin.StandIns

/**
 * The README's start with a user's actions, against the stand-ins (run in-process on the host): a data file user
 * signs in on the Welcome screen with the right password and the device ends on the main screen with her contacts.
 */
@RunWith(DeviceSignInTest.SignInDevice::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
class DeviceSignInTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun signInReachesMainScreen() {
        val standins = folder.newFolder()
        StandIns(standins, File("stubs/standin/data.json"), 0).start()
        Device(standins).use { device ->
            device.start().run(listOf("allow", "type signin_email_or_username_txt ann@acme.test", "tap Sign in", "wait Password",
                "type signin_password_txt Secret123!", "tap Sign in", "wait Bo Brandt"))
            assertEquals("actions that failed", 0, device.failures)
            assertTrue(device.activity is AppMainScreen)
        }
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class SignInDevice(testClass: Class<*>) : DeviceRunner(testClass)
}
