/*
 * Signs the shared Galdr client in to a FakeGaldrServer and loads two team contacts into the
 * contact fragment in chat-selection mode. The test selects one contact, then finishes the action
 * mode and expects the selection to be cleared. tearDown shuts the client down and restores the
 * loginUser saved when the test class was built.
 */
package com.renvevex.lime.fragments

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.PaginatedResult
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Picking team contacts for a new chat, as the messaging screen offers them. */
@RunWith(RobolectricTestRunner::class)
class StartChatSelectionTest {
    private val loginUser = HLClient.hlGaldrClient.loginUser

    @After
    fun tearDown() {
        HLClient.hlGaldrClient.shutdown()
        HLClient.hlGaldrClient.loginUser = loginUser
    }

    @Test
    fun aCancelledSelectionLeavesNoContactPicked() {
        val server = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, server)
        // The list's empty group page runs as a block for the signed-in user.
        HLClient.hlGaldrClient.loginUser = HLClient.hlGaldrClient.currentUser
        // The page holds two contacts, Ann Lee and Bo Park.
        server.answers["enterpriseGetContacts"] = PaginatedResult(listOf(
            BriefContact(40, "Ann Lee", "ann", Avatar(false, "", Date(1))),
            BriefContact(41, "Bo Park", "bo", Avatar(false, "", Date(1)))), 1, 50, 2, 1)
        // runBlock answers with an empty page.
        server.answers["runBlock"] = PaginatedResult(emptyList<Any>(), 1, 0, 0, 0)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).apply {
            get().setTheme(R.style.AppTheme)
        }.setup().get()
        val fragment = TeamContactCollectionFragment().apply {
            arguments = bundleOf("type" to ContactCollectionFragment.SELECT_FOR_CHAT_MODE)
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        var waited = 0
        // Polls up to 300 rounds of 10 ms for the second contact to load, idling the main looper
        // each time.
        while (fragment.viewModel.contacts.value?.getOrNull(1) == null && waited++ < 300) {
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
        val ann = fragment.viewModel.contacts.value!![0]!!

        // Clicking the item in selection mode marks it selected and opens the action mode that the
        // test then finishes.
        ann.onItemClicked(ann)
        ShadowLooper.idleMainLooper()
        assertTrue(ann.selected)
        // Finishing the action mode must drop every selection.
        fragment.actionMode!!.finish()
        ShadowLooper.idleMainLooper()

        assertFalse(ann.selected)
        // Both the item's flag and the view model's selectedContacts list are cleared.
        assertEquals(emptyList<BriefContact>(), fragment.viewModel.selectedContacts)
    }
}
