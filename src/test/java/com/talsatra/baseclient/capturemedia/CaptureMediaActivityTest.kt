/*
 * A Robolectric test that writes a 1600 × 1200 JPEG, opens CaptureMediaActivity on it and presses
 * send until the screen finishes. It then checks that no quality field was shown and that the file
 * on disk still has its original size, so the photo was not resized.
 */
package com.talsatra.baseclient.capturemedia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class CaptureMediaActivityTest {

    /** The app offers no quality choice for a photo (CaptureMediaFragment.shouldShowResizeOption), so none shows. */
    @Test
    fun aPhotoIsSentAsTakenWithNoQualityFieldShown() {
        val app = ApplicationProvider.getApplicationContext<TestClientApp>()
        val photo = File(app.cacheDir, "photo.jpg")
        // The photo is written to the cache at JPEG quality 90 with known dimensions, so its size
        // can be compared after sending.
        photo.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val activity = Robolectric.buildActivity(CaptureMediaActivity::class.java,
            CaptureMediaActivity.createReturnValueIntent(Uri.fromFile(photo), 0, true, false)).setup().get()

        // The send click is repeated on each pass, up to 50 passes 100 ms apart, so a click made
        // before the screen is ready does not fail the test.
        for (i in 0 until 50) {
            activity.findViewById<View>(R.id.send_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.isFinishing) break
            Thread.sleep(100)
        }
        assertTrue(activity.isFinishing)
        // isShown is false if the view or any of its ancestors is not visible.
        assertFalse(activity.findViewById<View>(R.id.pick_media_quality_et).isShown)
        // inJustDecodeBounds reads only the image header, filling outWidth and outHeight without
        // decoding the pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(photo.path, it) }
        assertEquals(1600 to 1200, size.outWidth to size.outHeight)
    }
}
