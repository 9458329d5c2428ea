package com.talsatra.baseclient.camera

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.camera.vm.CameraViewModel
import com.talsatra.baseclient.camera.vm.states.RecordResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class CameraActivityTest {

    @Test
    fun recordingTimeIsShownInMinutesAndSeconds() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java,
            CameraActivity.createCaptureMediaIntent(ApplicationProvider.getApplicationContext(), "Ticket 5")).setup().get()
        ViewModelProvider(activity)[CameraViewModel::class.java].recordTimeResponseLiveData.value = RecordResponse(65_400)
        assertEquals("01:05", activity.findViewById<TextView>(R.id.camera_recording_time).text.toString())
    }
}
