package com.renvevex.lime.hlsdk.models

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HLUserTest {

    /** A stored user whose id is beyond the Int range comes back with the same id. */
    @Test
    fun longUserIdSurvivesStoring() {
        val user = HLUser("token")
        user.id = 5_000_000_000L
        assertEquals(5_000_000_000L, HLUser.fromJson(user.toJson()).id)
    }
}
