/*
 * Posts refused outgoing-call events on the default EventBus to freshly built view models. One
 * refusal code must show a callee-unavailable toast and stop the progress indicator. Another must
 * send the user to the main screen with the callee's name and id.
 */
package com.renvevex.lime.controllers.session

import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.lime.R
import com.renvevex.lime.controllers.session.SessionMessage.SessionMessageWithResourceAndUserName
import com.renvevex.lime.events.VideoRequestedEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The main server's refusal of an outgoing call ends the call with its reason instead of ringing on. */
@RunWith(RobolectricTestRunner::class)
class OutgoingCallBaseViewModelTest {

    @Test
    fun refusedCallIsToldAndLeavesForTheMainScreen() {
        val unavailable = OutgoingCallBaseViewModel()
        EventBus.getDefault().post(VideoRequestedEvent(BallyhooException(1054), "Bo Brandt", "8"))
        assertEquals(SessionMessageWithResourceAndUserName(R.string.CALLEE_UNAVAILABLE, "Bo Brandt"),
            unavailable.showToastMessage.value)
        assertFalse(unavailable.shouldShowProgress.value!!)
        // Unregistering the first model keeps the second post from reaching it, so each model sees
        // exactly one event.
        EventBus.getDefault().unregister(unavailable)

        val unreachable = OutgoingCallBaseViewModel()
        EventBus.getDefault().post(VideoRequestedEvent(BallyhooException(1052), "Bo Brandt", "8"))
        // The event carries the id as the string "8", and the bundle must hold it as the int 8.
        val extras = unreachable.goProperMainScreen.value!!.bundle!!
        assertEquals("Bo Brandt", extras.getString("callable_name"))
        assertEquals(8, extras.getInt("callable_id"))
    }
}
