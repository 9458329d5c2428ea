/*
 * HangupHost is an activity that implements HangupListener and records only onExitCall. The test
 * shows the hang-up dialog on it, recreates the activity as a rotation would, and taps the
 * restored dialog's positive button. It then checks that the new activity instance, not the one
 * passed to the dialog's constructor, heard the exit.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A call's screen as far as the hang-up dialog needs one: it hears the dialog's choice. */
class HangupHost : AppCompatActivity(), HangupListener {
    var exited = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so the dialog and Material widgets inflate
        // against it.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }

    /**
     * Only this callback leaves a trace; the others do nothing.
     */
    override fun onExitCall() { exited = true }
    override fun onLeaveCall() {}
    override fun onCancelEndCall() {}
    override fun onEndCallForAll() {}
    override fun onDismiss() {}
}

@RunWith(RobolectricTestRunner::class)
class HangupDialogFragmentTest {

    @Test
    fun theHangupDialogOpenWhileTheScreenTurnsStillExitsTheCall() {
        val screen = Robolectric.buildActivity(HangupHost::class.java).setup()
        HangupDialogFragment(screen.get()).show(screen.get().supportFragmentManager, HangupDialogFragment.TAG)
        shadowOf(Looper.getMainLooper()).idle()

        // recreate() destroys this instance and builds a new one; the fragment manager restores
        // the dialog onto it.
        val turned = screen.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The flag is read from the recreated instance.
        assertTrue(turned.exited)
    }
}
