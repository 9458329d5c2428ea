package com.renvevex.lime.controllers

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.CallComment
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * After a call, for a user who may tag and note calls: a note and a tag on the call details screen, and its Save,
 * reach the main server for that call.
 */
@RunWith(PostCallScreenTest.PostCallHostRunner::class)
@Config(application = LimeApp::class)
class PostCallScreenTest {

    @Test
    fun noteAndTagAreSavedOnTheServer() {
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        galdr.answers["callGetComments"] = arrayOf<CallComment>()
        galdr.answers["callGetTags"] = arrayOf<String>()
        galdr.answers["callGetSurvey"] = ""
        HLPermissions.enable("add_tag_and_note")
        val screen = Robolectric.buildActivity(PostCallActivity::class.java,
            PostCallActivity.createIntent(ApplicationProvider.getApplicationContext(), "call-1")).setup().get()
        idle()

        screen.findViewById<EditText>(R.id.new_comment_text).setText("Valve replaced")
        screen.findViewById<View>(R.id.comment_send_button).performClick()
        idle()
        assertEquals(listOf("auth-token", "call-1", "Valve replaced"), galdr.args("callAddComment"))

        screen.findViewById<EditText>(R.id.auto_complete_text).setText("Valve")
        screen.findViewById<Toolbar>(R.id.toolbar_actionbar).menu.findItem(R.id.save_call_info).actionView!!.performClick()
        idle()
        assertEquals(listOf("Valve"), (galdr.args("callAddTags")[2] as Array<*>).toList())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** LimeApp starts once per process: this test has a process of its own. */
    class PostCallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
