package com.renvevex.lime

import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.controllers.session.ConnectingToHelpSpaceActivity
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/** A8: a meeting link opened by a guest asks a name (an empty one is refused) and waits in the owner's help space. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class GuestLinkJobTest : DeviceJobTest() {
    @Test
    fun guestNamesHerselfAndJoinsHelpSpace() {
        endsOn(ConnectingToHelpSpaceActivity::class.java, "allow", "open https://applink.vendor.example/meet/bo?sig=523ef34c&require_name=ask",
            "wait Before you start, enter your name.", "type account_string G", "type account_string",
            "wait Enter a name.", "type account_string Gus", "tap Start call", "wait Bo Brandt’s help space", "wait 5")
    }
}

/** A9: a workbox link refused by the server says so; the workbox's invitation link signs in and opens the workbox. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxLinkJobTest : DeviceJobTest() {
    @Test
    fun invitationLinkOpensWorkbox() {
        endsOn(ContainerActivity::class.java, "allow", "open https://applink.vendor.example/workbox/1001?signature=bad",
            "wait This link is not valid", "tap OK", "open https://applink.vendor.example/workbox/1001?signature=67304309",
            "wait Pump 4 leak")
    }
}
