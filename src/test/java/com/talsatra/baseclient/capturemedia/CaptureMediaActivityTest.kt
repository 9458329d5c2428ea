package com.talsatra.baseclient.capturemedia

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class CaptureMediaActivityTest {

    @Test
    fun photoTakenShowsItsSizeInMegapixels() {
        val app = ApplicationProvider.getApplicationContext<TestClientApp>()
        val photo = File(app.cacheDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val activity = Robolectric.buildActivity(CaptureMediaActivity::class.java,
            CaptureMediaActivity.createReturnValueIntent(Uri.fromFile(photo), 0, true, false)).setup().get()

        val quality = activity.findViewById<TextView>(R.id.pick_media_quality_et)
        val expected = app.getString(R.string.original_mp, 0.8f)
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (quality.text.toString() == expected) break
            Thread.sleep(100)
        }
        assertEquals(expected, quality.text.toString())
    }
}
