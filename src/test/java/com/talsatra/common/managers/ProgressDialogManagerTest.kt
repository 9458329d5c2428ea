/*
 * Shows the manager's progress dialog over a Robolectric activity with a bundle of arguments. The
 * test checks that the manager reports showing and hands back the same arguments, then that
 * dismiss clears both the showing state and the arguments.
 */
package com.talsatra.common.managers

import android.app.Activity
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressDialogManagerTest {

    @Test
    fun theDialogKeepsItsArgumentsOnlyWhileShown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = ProgressDialogManagerFactory.getProgressDialogManager()

        manager.show(activity, Bundle().apply { putInt("sync_request_purpose", 2) })
        assertTrue(manager.isShowing)
        assertEquals(2, manager.progressDialogArgs.getInt("sync_request_purpose"))

        // After dismiss the arguments are expected to be null, not an empty bundle.
        manager.dismiss()
        assertFalse(manager.isShowing)
        assertNull(manager.progressDialogArgs)
    }
}
