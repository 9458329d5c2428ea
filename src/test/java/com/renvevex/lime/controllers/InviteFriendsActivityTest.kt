/*
 * Drives InviteFriendsActivity directly against a FakeGaldrServer and reads back the arguments of
 * the contactRequestCreate call the fake records. InviteHostRunner gives the class a process of
 * its own, since LimeApp starts once per process.
 */
package com.renvevex.lime.controllers

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Add contact: a contact request goes to the main server for the typed address, with the typed name. */
@RunWith(InviteFriendsActivityTest.InviteHostRunner::class)
@Config(application = LimeApp::class)
class InviteFriendsActivityTest {

    @Test
    fun sendInvitationRequestsTheTypedAddressAndClosesOnceSent() {
        // Signing the fake in on the main-server client before the activity is built is what
        // routes the activity's request to the fake.
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        val activity = Robolectric.buildActivity(InviteFriendsActivity::class.java).setup().get()
        val invite = activity.findViewById<Button>(R.id.invite_btn)
        activity.findViewById<EditText>(R.id.invite_name_edit_text).setText("Bo Brandt")
        // The button stays disabled while the address field holds "bo", which is not a full
        // address.
        activity.findViewById<EditText>(R.id.invite_email_edit_text).setText("bo")
        assertFalse(invite.isEnabled)

        activity.findViewById<EditText>(R.id.invite_email_edit_text).setText("bo@acme.test")
        invite.performClick()
        // Runs the main looper's queued work so that the request, its answer and the toast all
        // happen before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // The recorded arguments come in order: the token, then the address, then the name.
        assertEquals(listOf("auth-token", "bo@acme.test", "Bo Brandt"), galdr.args("contactRequestCreate"))
        assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast())
        // isFinishing shows that the activity closed itself once the invitation was sent.
        assertTrue(activity.isFinishing)
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class InviteHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
