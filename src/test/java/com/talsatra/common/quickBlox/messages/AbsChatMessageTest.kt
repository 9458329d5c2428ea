/*
 * Clones a system chat message through Gson and checks that the copy keeps its class and its text.
 */
package com.talsatra.common.quickBlox.messages

import com.google.gson.Gson
import com.talsatra.common.quickBlox.messages.system.GeneralSystemChatMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbsChatMessageTest {

    @Test
    fun aCloneKeepsTheMessagesOwnClassAndContent() {
        val copy = GeneralSystemChatMessage(5, "Ann joined").clone(Gson())
        // The cast fails the test if the clone comes back as another class.
        assertEquals("Ann joined", (copy as GeneralSystemChatMessage).systemMessage)
    }
}
