package com.renvevex.lime

import com.renvevex.lime.controllers.AppMainScreen
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The README's start with a user's actions, against the stand-ins (run in-process on the host): a data file user
 * signs in on the Welcome screen with the right password and the device ends on the main screen with her contacts.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class DeviceSignInTest : DeviceJobTest() {
    @Test
    fun signInReachesMainScreen() {
        endsOn(AppMainScreen::class.java, "allow", "type signin_email_or_username_txt ann@acme.test", "tap Sign in",
            "wait Password", "type signin_password_txt Secret123!", "tap Sign in", "wait Bo Brandt")
    }
}
