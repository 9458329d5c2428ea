package com.renvevex.lime.hlsdk.misc

import org.junit.Assert.assertEquals
import org.junit.Test

class UtilTest {

    /** Digest bytes below 0x10 keep their leading zero, giving the usual 32-digit form. */
    @Test
    fun md5OfEmptyStringIsTheStandardHex() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.md5Convert(""))
    }
}
