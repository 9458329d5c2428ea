/*
 * Drives availability changes through the UI and HLClient, and reads what reaches a
 * LoopbackServer. The test signs in with the galdr client wired as HLClient's delegate. It then
 * shows the do-not-disturb dialog, cancels unavailability and clicks an OnCallSwitch. next idles
 * the main looper while polling the server's received queue, and returns each request's method and
 * parameters in arrival order.
 */
package com.renvevex.lime.misc

import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renvevex.libballyhooj.LoopbackServer
import com.renvevex.libballyhooj.client.GaldrClient
import com.renvevex.libballyhooj.comm.models.Fault
import com.renvevex.libballyhooj.comm.models.Response
import com.renvevex.lime.R
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.views.OnCallSwitch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The user's availability as the drawer sets it, each change reaching the main server over its own wire. */
@RunWith(RobolectricTestRunner::class)
class AvailabilityTest {
    /**
     * user_set_on_call is answered with fault 1003 and every other method with true. The refusal
     * is what sends the on-call switch back to unchecked.
     */
    private val server = LoopbackServer { if (it.method == "user_set_on_call") Fault(1003, "not an expert") else Response(true) }
    private val galdr = GaldrClient(server.clientConfiguration())

    @After
    fun tearDown() {
        // Runs after each test: the shared HLClient galdr client is shut down and the server
        // closed.
        HLClient.hlGaldrClient.shutdown()
        server.close()
    }

    @Test
    fun doNotDisturbSendsTheChosenTimeAndMessageAndARefusedOnCallSwitchesBack() {
        signIn(HLClient.hlGaldrClient, FakeGaldrServer(), galdr.apply { setDelegate(HLClient.hlGaldrClient) })
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).apply {
            get().setTheme(R.style.AppTheme)
        }.setup().get()

        HLDialogFragment.newDoNotDisturbInstance().show(activity.supportFragmentManager, "do_not_disturb")
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The three radio buttons are looked up by ids 1, 2 and 3.
        val choices = (0 until 3).map { dialog.findViewById<RadioButton>(it + 1)!! }
        choices.first { it.text == "For 4 hours" }.performClick()
        ((choices[0].parent.parent as ViewGroup).getChildAt(1) as EditText).setText(" In a meeting ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val request = next()
        assertEquals("user_set_unavailable", request.first)
        // For 4 hours arrives as 4 * 3600 = 14400 seconds. The message is trimmed, so " In a
        // meeting " is sent as "In a meeting".
        assertEquals(listOf("auth-token", 4 * 3600, "In a meeting"), request.second)

        HLClient.cancelUserUnavailable()
        assertEquals("user_cancel_unavailable" to listOf<Any?>("auth-token"), next())

        val onCall = OnCallSwitch(activity).also { activity.setContentView(it) }
        onCall.performClick()
        assertEquals("user_set_on_call" to listOf<Any?>("auth-token", true), next())
        // The refusal comes back asynchronously. The test idles 50 times with 10 ms sleeps, about
        // half a second, before checking the switch.
        repeat(50) { idle(); Thread.sleep(10) }
        assertFalse(onCall.isChecked)
    }

    private fun next(): Pair<String, List<Any?>> {
        // Up to 500 rounds of an idle plus a 10 ms poll, roughly five seconds, before failing with
        // nothing sent.
        repeat(500) {
            idle()
            server.received.poll(10, TimeUnit.MILLISECONDS)?.let { return it.method to it.params.toList() }
        }
        throw AssertionError("nothing sent")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
