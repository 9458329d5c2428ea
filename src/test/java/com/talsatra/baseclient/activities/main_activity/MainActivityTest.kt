package com.talsatra.baseclient.activities.main_activity

import android.os.Looper
import com.google.gson.Gson
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.activities.main_activity.fragments.AnnotationEditorFragment
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse
import com.talsatra.common.managers.FBStateManager
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class MainActivityTest {

    @Test
    fun imageMessageOpensInTheAnnotationEditor() {
        FBStateManager.getInstance().setUserData(Gson().fromJson("""{"userId":7}""", GetUserDataResponse::class.java))
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MainActivity.startAnnotationEditor(host, Ticket(5), false, ImageChatMessage(5), false)

        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.knowledge_container) is AnnotationEditorFragment)
    }
}
