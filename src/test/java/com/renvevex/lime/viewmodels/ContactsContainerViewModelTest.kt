/*
 * Tests that ContactsContainerViewModel builds its contact tabs from two saved shared settings and
 * records when the user changes page.
 */
package com.renvevex.lime.viewmodels

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.fragments.ContactTab
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsContainerViewModelTest {

    @Test
    fun savedMembershipAndDirectoryPermissionDecideTheContactTabs() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Both settings are saved before the view model is built because the tabs are checked
        // right after construction with no further call; with both true, the list is favorites,
        // team and directory in that order.
        SharedPrefsUtil.saveSharedSetting(app, "pref_in_enterprise", true)
        SharedPrefsUtil.saveSharedSetting(app, "shared_prefs_show_directory", true)
        val viewModel = ContactsContainerViewModel(app)

        assertEquals(listOf(ContactTab.FAVORITES, ContactTab.TEAM, ContactTab.DIRECTORY), viewModel.contactTabsUtil.tabs)
        // The screen jumps to the team tab only until the user changes the page.
        assertFalse(viewModel.uiState.value!!.contactsPageChanged)
        // The flag moves from false to true at once, since it is read back without idling any
        // looper.
        viewModel.onContactsPageChanged()
        assertTrue(viewModel.uiState.value!!.contactsPageChanged)
    }
}
