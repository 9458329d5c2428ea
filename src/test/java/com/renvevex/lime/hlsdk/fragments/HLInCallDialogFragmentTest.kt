/*
 * Checks that the remove-participant confirmation dialog still names its participant after its
 * activity is destroyed and rebuilt from saved state. The dialog is shown on a HangupHost
 * activity. That activity's saved state goes through a Parcel, the activity is destroyed, and a
 * new one is built from the restored bundle. The dialog checked at the end is the one re-created
 * in the new activity.
 */
package com.renvevex.lime.hlsdk.fragments

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.ZoomingCapable
import com.renvevex.lime.hlsdk.controllers.HangupHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HLInCallDialogFragmentTest {

    @Test
    fun removeParticipantDialogOpenWhileTheScreenIsRestoredStillNamesTheParticipant() {
        // Only the name matters here: "Ann" must appear in the expected message.
        val participant = StateParticipant.Builder().setParticipantId("p-ann").setName("Ann")
            .setZoomingCapable(ZoomingCapable(true, 1f, 4f, 0.5f)).build()
        val screen = Robolectric.buildActivity(HangupHost::class.java).setup()
        HLInCallDialogFragment.newAlertRemoveParticipant(participant)
            .show(screen.get().supportFragmentManager, HLInCallDialogFragment.REMOVE_PARTICIPANT_TAG)
        // Runs queued main-looper work so the fragment transaction commits and the dialog exists
        // before state is saved.
        shadowOf(Looper.getMainLooper()).idle()

        // the system keeps the stopped screen's state in a parcel and restores the screen from it
        val parcel = Parcel.obtain()
        // Writing the bundle to a Parcel and reading it back marshals every saved value, as the
        // system does.
        parcel.writeBundle(Bundle().also { screen.saveInstanceState(it) })
        // Writing leaves the parcel's position at its end, so it is rewound before the bundle is
        // read.
        parcel.setDataPosition(0)
        val saved = parcel.readBundle(javaClass.classLoader)
        // The first activity is fully gone, so any dialog found later comes from the saved bundle.
        screen.pause().stop().destroy()
        Robolectric.buildActivity(HangupHost::class.java).setup(saved)
        shadowOf(Looper.getMainLooper()).idle()

        val message = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!
        assertEquals("Remove Ann from the call?", message.text.toString())
    }
}
