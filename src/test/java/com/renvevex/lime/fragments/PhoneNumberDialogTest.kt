/*
 * Shows the change-account-string dialog in phone mode. It checks that a too-short number keeps
 * the positive button disabled, and that a valid number is returned formatted with its country
 * code once confirmed.
 */
package com.renvevex.lime.fragments

import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.renvevex.lime.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PhoneNumberDialogTest {

    @Test
    fun theMobilePhoneDialogReturnsTheNumberWithItsCountryCodeAndRefusesAnInvalidOne() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var confirmed: String? = null
        val dialog = HLDialogFragment.newChangeAccountStringInstance("", "Mobile phone", "Mobile phone", true)
        dialog.setHlDialogListener(object : HLDialogFragment.SimpleHLDialogListener() {
            // The listener captures changedAccountString when the positive button fires.
            override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
                confirmed = dialogFragment.changedAccountString
            }
        })
        dialog.show(activity.supportFragmentManager, "phone")
        ShadowLooper.idleMainLooper()
        val alert = dialog.dialog as AlertDialog
        // The phone field is found by its tag inside the phone layout.
        val field = alert.findViewById<android.view.View>(R.id.phone_layout)!!.findViewWithTag<EditText>("phone_edit_text_tag")

        field.setText("12")
        // Two digits are not a valid number, so confirmation stays disabled.
        assertFalse(alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled)

        // Robolectric's locale is en-US, so the picker starts on +1.
        field.setText("6502530000")
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The ten digits come back as +1 650-253-0000: the country code, then the national format.
        assertEquals("+1 650-253-0000", confirmed)
    }
}
