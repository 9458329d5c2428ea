/*
 * Robolectric tests that start CameraActivity with the intent from createCaptureMediaIntent. One
 * checks how the recording time pushed through the activity's view model is formatted on screen.
 * The other checks that a picture that cannot be written ends the screen with RESULT_CANCELED.
 */
package com.talsatra.baseclient.camera

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.camera.vm.CameraViewModel
import com.talsatra.baseclient.camera.vm.states.RecordResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class CameraActivityTest {

    @Test
    fun recordingTimeIsShownInMinutesAndSeconds() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java,
            CameraActivity.createCaptureMediaIntent(ApplicationProvider.getApplicationContext(), "Ticket 5")).setup().get()
        // The view model is fetched from the activity's own store, so the activity's observer of
        // this LiveData is the one that updates the label. The value is set on the main thread,
        // which delivers it to active observers at once.
        ViewModelProvider(activity)[CameraViewModel::class.java].recordTimeResponseLiveData.value = RecordResponse(65_400)
        // 65_400 is shown as "01:05": 65 whole seconds are one minute and five seconds, and the
        // remaining 400 is dropped.
        assertEquals("01:05", activity.findViewById<TextView>(R.id.camera_recording_time).text.toString())
    }

    @Test
    fun aPictureThatCannotBeWrittenIsNotReturnedAsTaken() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java,
            CameraActivity.createCaptureMediaIntent(ApplicationProvider.getApplicationContext(), "Ticket 5")).setup().get()
        // the picture is to be written where no folder exists, as on a storage that refuses it
        CameraActivity::class.java.getDeclaredField("mOutputFile").apply { isAccessible = true }
            .set(activity, File(activity.cacheDir, "missing/IMG.jpeg"))

        // The private cropBitmap is called by reflection with a 400 × 400 bitmap. It writes to the
        // missing folder set above.
        CameraActivity::class.java.getDeclaredMethod("cropBitmap", Bitmap::class.java).apply { isAccessible = true }
            .invoke(activity, Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        // The loop polls up to 50 times, 100 ms apart (about five seconds). It idles the main
        // looper on each pass so that work handed back from other threads can finish the activity.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(100)
        }

        assertTrue(activity.isFinishing)
        // The shadow records the result passed to setResult. A cancelled result means the
        // unwritten picture is not returned as taken.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
