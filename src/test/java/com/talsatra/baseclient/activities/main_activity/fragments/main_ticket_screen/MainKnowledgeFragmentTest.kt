package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.persistance.AuthorityProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class MainKnowledgeFragmentTest {

    @Test
    fun searchMenuOpensTheSearchBarAndDismissClosesIt() {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val fragment = MainKnowledgeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val searchBar = fragment.requireView().findViewById<View>(R.id.search_toolbar)
        assertEquals(View.GONE, searchBar.visibility)

        fragment.getToolBar().menu.performIdentifierAction(R.id.action_search, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, searchBar.visibility)

        fragment.dismissSearch()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, searchBar.visibility)
    }
}
