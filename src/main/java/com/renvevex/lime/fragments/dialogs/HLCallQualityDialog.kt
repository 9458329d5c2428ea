package com.renvevex.lime.fragments.dialogs

import android.os.Bundle
import android.text.TextUtils
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.hlsdk.client.HLClient

/**
 * Post-call quality survey dialog.
 * Falls back to the current call id when none is passed in the arguments.
 */
class HLCallQualityDialog : HLDialogFragment(), HLDialogFragment.HLDialogListener {

    /**
     * Assigned in onCreate, so reading it earlier throws.
     */
    private lateinit var callId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHlDialogListener(this)
        val args = arguments
        val argCallId = args?.getString(ARG_CALL_ID)
        // A missing bundle, a missing key and an empty string all fall back to the current call
        // id. The !! below cannot throw, because isEmpty returned false, which happens only for a
        // non-null value, but the compiler cannot infer that.
        callId = if (TextUtils.isEmpty(argCallId)) {
            HLClient.getCallId()
        } else {
            argCallId!!
        }
    }

    /**
     * Only the positive button reports a rating; the negative, cancel and dismiss callbacks send
     * nothing.
     */
    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
        // Send the call rating for this call
        HLClient.setCallRating(callId, getRating())
    }

    override fun onDialogNegativeClick(dialogFragment: HLDialogFragment) {
        // nothing to do here
    }

    override fun onDialogCanceled(dialogFragment: HLDialogFragment) {
        // nothing to do here
    }

    override fun onDialogDismissed(dialogFragment: HLDialogFragment) {
        // nothing to do here
    }

    companion object {
        private const val ARG_CALL_ID = "call_id"

        /**
         * Creates a new instance of HLCallQualityDialog with the specified call_id.
         *
         * @param callId Unique identifier for the call
         * @return A new instance of HLCallQualityDialog
         */
        fun newInstance(callId: String): HLCallQualityDialog {
            val fragment = HLCallQualityDialog()
            val args = Bundle()
            args.putString(ARG_CALL_ID, callId)
            args.putString("type", "call_quality_survey") // Using custom type for call quality survey
            fragment.arguments = args
            return fragment
        }
    }
}
