package com.renvevex.lime.hlsdk.misc

import android.app.Application
import androidx.appcompat.widget.AppCompatImageView
import androidx.test.core.app.ApplicationProvider
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureManagerTest {

    /** A load with the circle flag off keeps the image's own shape: no circle crop is asked for. */
    @Test
    fun loadWithoutCircleFormHasNoCircleCrop() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val requests = mutableListOf<Request>()
        // Picasso's singleton lives on in the shared test JVM, so the earlier one is put back after
        val singleton = Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }
        val earlier = singleton.get(null)
        singleton.set(null, Picasso.Builder(app).requestTransformer { requests.add(it); it }.build())
        try {
            PictureManager.getInstance().loadImageIntoView("https://example.com/logo.png", AppCompatImageView(app), false)
        } finally {
            singleton.set(null, earlier)
        }

        assertNull(requests.single().transformations)
    }
}
