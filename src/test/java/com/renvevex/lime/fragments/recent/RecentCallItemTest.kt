/*
 * Composes one RecentCallItem for a one-to-one outgoing call with a remote picture URL, and checks
 * that the semantics tree still holds the caller's name.
 */
package com.renvevex.lime.fragments.recent

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Calls tab's row of a call with someone who has a picture draws while the picture loads. */
@RunWith(RobolectricTestRunner::class)
class RecentCallItemTest {

    @Test
    fun callWithAPictureShowsItsRow() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { RecentCallItem(isOutgoing = true, isGroupCall = false, avatarUrl = "https://cdn.example/ann.png", name = "Ann Archer") }
        // Idling the main looper lets the first composition run.
        shadowOf(Looper.getMainLooper()).idle()
        // Walks from the content view through the compose wrapper to the inner view that exposes
        // the semantics owner.
        val compose = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Collects the Text semantics of a node and all its descendants, depth first.
        fun texts(node: SemanticsNode): List<String> = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        assertTrue("Ann Archer" in texts(compose.semanticsOwner.rootSemanticsNode))
    }
}
