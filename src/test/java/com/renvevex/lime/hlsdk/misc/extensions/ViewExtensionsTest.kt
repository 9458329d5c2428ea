/*
 * Checks that setTextSizeDimen scales a dimension resource once, at xhdpi where density is 2 and a
 * double scaling would show.
 */
package com.renvevex.lime.hlsdk.misc.extensions

import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.hlsdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ViewExtensionsTest {

    @Test
    @Config(qualifiers = "xhdpi")
    fun textSizeFromDimenIsScaledOnce() {
        val view = TextView(ApplicationProvider.getApplicationContext())
        view.setTextSizeDimen(R.dimen.screen_sharing_label_text_size)
        // 14sp at density 2 is 28px; scaling a second time would give 56px.
        assertEquals(28f, view.textSize, 0.01f)
    }
}
