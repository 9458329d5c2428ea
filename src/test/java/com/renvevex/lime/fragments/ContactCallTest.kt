/*
 * Adds the favorites fragment to a bare themed activity and swaps the shared Galdr client's state
 * for one that records startVideoSession events. It then checks that a contact row's audio button
 * starts an audio-plus call and its video button a plain video call.
 */
package com.renvevex.lime.fragments

import androidx.appcompat.app.AppCompatActivity
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ContactCallTest {

    @After
    fun tearDown() {
        // hlGaldrClient is shared by the whole process, so its state is reset to no active session
        // after the test.
        HLClient.hlGaldrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.state)
    }

    @Test
    fun theAudioButtonStartsAnAudioPlusCallAndTheVideoButtonAVideoCall() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).apply {
            get().setTheme(R.style.AppTheme)
        }.setup().get()
        NetworkAndInternetStateManager.startup(activity)
        val fragment = FavoritesCollectionFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val started = ArrayList<StartVideoSessionEvent>()
        // Overriding startVideoSession records each event instead of starting a session.
        HLClient.hlGaldrClient.setClientState(object : HLGaldrClientState() {
            override fun startVideoSession(event: StartVideoSessionEvent) {
                started.add(event)
            }
        })
        val row = fragment.viewModel.mapCallableToUiCallable(BriefContact(40, "Bo Park", "bo", Avatar(false, "", Date(1))))

        row.onAudioCallIconClicked()
        ShadowLooper.idleMainLooper()
        row.onVideoCallIconClicked()
        // The looper is idled after each click so both events arrive before the check.
        ShadowLooper.idleMainLooper()

        // Audio gives isAutoEnableAudioPlusMode true and video gives false, in click order.
        assertEquals(listOf(true, false), started.map { it.isAutoEnableAudioPlusMode })
    }
}
