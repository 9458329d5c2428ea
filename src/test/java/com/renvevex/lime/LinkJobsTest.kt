package com.renvevex.lime

import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.controllers.session.ConnectingToHelpSpaceActivity
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/** A meeting link opened by a guest asks a name (an empty one is refused) and waits in the owner's help space. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class GuestLinkJobTest : DeviceJobTest() {
    @Test
    fun guestNamesHerselfAndJoinsHelpSpace() {
        endsOn(ConnectingToHelpSpaceActivity::class.java, "allow", "open https://applink.vendor.example/meet/bo?sig=523ef34c&require_name=ask",
            "wait Before you start, enter your name.", "type account_string G", "type account_string",
            "wait Enter a name.", "type account_string Gus", "tap Start call", "wait Bo Brandt’s help space", "wait 5")
    }
}

/** A workbox link refused by the server says so; the workbox's invitation link signs in and opens the workbox. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxLinkJobTest : DeviceJobTest() {
    @Test
    fun invitationLinkOpensWorkbox() {
        endsOn(ContainerActivity::class.java, "allow", "open https://applink.vendor.example/workbox/1001?signature=bad",
            "wait This link is not valid", "tap OK", "open https://applink.vendor.example/workbox/1001?signature=67304309",
            "wait Pump 4 leak")
    }
}

/**
 * A link from another data centre (Eve's room, eu1) takes Ann's signed-in device there as a guest, waiting in Eve's
 * help space, and once she has left it, back to proda signed in, keeping a refresh token that still signs in (as a
 * restart does).
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class DataCenterLinkJobTest : DeviceJobTest() {
    @Test
    fun guestCallInTheOtherDataCentreThenBackSignedIn() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "open https://applink.vendor.example/meet/eve?sig=759f82b5", "wait Calls in Harbor Labs",
                "tap Accept", "wait Eve Ekberg’s help space", "back", "wait Acme Field Services", "wait 5")
            assertTrue(job.device.activity is AppMainScreen)
            assertEquals("proda", SharedPrefsUtil.readSharedSetting(job.device.app, "hl_data_center", ""))
            assertNotNull(job.standins.accounts.refresh(SharedPrefsUtil.readSharedSetting(job.device.app, "pref_refreshToken", "")))
        }
    }
}
