package com.renvevex.lime.hlsdk.misc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    /** Digest bytes below 0x10 keep their leading zero, giving the usual 32-digit form. */
    @Test
    fun md5OfEmptyStringIsTheStandardHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.md5Convert(""))
    }

    /** An access token's body is base64url, so a body with '-' or '_' in it still gives its user. */
    @Test
    fun userIdIsReadFromABase64UrlTokenBody() {
        // {"sub":"ann","n":"??>"}
        assertEquals("ann", Util.decodeUserId("h.eyJzdWIiOiJhbm4iLCJuIjoiPz8-In0.s"))
    }
}
