package com.renvevex.lime.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.renvevex.lime.hlsdk.client.HLClient
import timber.log.Timber

/**
 * Switch that shows and sets whether the signed-in expert is on call. A change the server
 * refuses is switched back.
 */
class OnCallSwitch @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : SwitchCompat(context, attrs) {

    private val listener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        HLClient.setUserOnCall(isChecked).fail {
            Timber.e(it, "setUserOnCall failed")
            post { setExpertOnCall(!isChecked) }
        }
    }

    init {
        setOnCheckedChangeListener(listener)
    }

    /**
     * Shows the given state without sending it to the server.
     */
    fun setExpertOnCall(isOnCall: Boolean) {
        setOnCheckedChangeListener(null)
        isChecked = isOnCall
        setOnCheckedChangeListener(listener)
    }
}
