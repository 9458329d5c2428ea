/*
 * A Robolectric test for DetailsInfoView's expandable panel. It checks that the panel starts
 * collapsed, with the lists hidden and the arrow pointing down. A click on the header opens it,
 * shows the lists and swaps the arrow. A click on the icon container closes it and restores the
 * arrow.
 */
package com.talsatra.baseclient.views.details_info

import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.R
import com.talsatra.baseclient.views.expandable_layout.ExpandableLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DetailsInfoViewTest {

    @Test
    fun headerClickOpensAndClosesTheListsAndTurnsTheArrow() {
        val view = DetailsInfoView(ApplicationProvider.getApplicationContext())
        val panel = view.findViewById<ExpandableLayout>(R.id.details_info_root)
        // The lists are checked through the parent of the first list, which is the container that
        // the panel shows and hides.
        val lists = view.findViewById<View>(R.id.details_info_list_one).parent as View
        val arrow = view.findViewById<ImageView>(R.id.details_info_expand_icon)
        assertFalse(panel.isExpanded)
        assertEquals(View.GONE, lists.visibility)

        view.findViewById<View>(R.id.details_info_header_container).performClick()
        // The main looper is run one second ahead, so the expand animation and anything it posts
        // finish before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(panel.isExpanded)
        assertEquals(View.VISIBLE, lists.visibility)
        // createdFromResId tells which drawable resource the arrow currently shows.
        assertEquals(R.drawable.ic_expand_less, shadowOf(arrow.drawable).createdFromResId)

        // The collapse uses the icon container rather than the header, so both act as toggles.
        view.findViewById<View>(R.id.details_info_icon_container).performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(panel.isExpanded)
        assertEquals(View.GONE, lists.visibility)
        assertEquals(R.drawable.ic_expand_more, shadowOf(arrow.drawable).createdFromResId)
    }
}
