package com.renvevex.lime

import com.renvevex.lime.controllers.AppMainScreen
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The SSO user's lookup leads through the browser to the provider's page, whose redirect back to the app's link
 * signs her in; a redirect carrying an error shows it.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class SsoJobTest : DeviceJobTest() {
    @Test
    fun providerRedirectSignsIn() {
        endsOn(AppMainScreen::class.java, "allow", "open net.torvator.aristocrat://oauth?error=access_denied&code=201",
            "wait Check your user name", "tap OK", "type signin_email_or_username_txt sso@acme.test", "tap Sign in",
            "wait Bo Brandt")
    }
}
