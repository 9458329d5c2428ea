package com.renvevex.lime.controllers

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A callee the outgoing call found unreachable comes back to the main screen under the call screen, which offers to
 * invite them; Send sends the invitation to the main server.
 */
@RunWith(AppMainScreenTest.MainScreenHostRunner::class)
@Config(application = LimeApp::class)
class AppMainScreenTest {

    @Test
    fun sendOnTheUnreachableCalleeDialogInvitesThem() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        // installed from a downloaded APK: a device records no installer for it
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val screen = Robolectric.buildActivity(AppMainScreen::class.java).setup()
        // the call screen returns to the main screen under it (CLEAR_TOP) with the callee it could not reach
        screen.newIntent(Intent(app, AppMainScreen::class.java).putExtra("callable_name", "Bo Park").putExtra("callable_id", 40))
        val activity = screen.get()
        idle()
        val galdr = FakeGaldrServer().apply { answers["contactSendInvite"] = Deferred() }
        signIn(HLClient.hlGaldrClient, galdr)

        val dialog = (activity.supportFragmentManager.findFragmentByTag("user_unreachable") as HLDialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(40, galdr.args("contactSendInvite")[1])
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** LimeApp starts once per process: this test has a process of its own. */
    class MainScreenHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
