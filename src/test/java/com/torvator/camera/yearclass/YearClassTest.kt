package com.torvator.camera.yearclass

import com.torvator.camera.CallProfile
import org.junit.Assert.assertEquals
import org.junit.Test

class YearClassTest {

    @Test
    fun hdNeedsFourCoresAtOnePointFiveGhz() {
        assertEquals(CallProfile.HD, YearClass.categorize(4, 1_500_000))
        assertEquals(CallProfile.SD, YearClass.categorize(4, 1_400_000))
        assertEquals(CallProfile.SD, YearClass.categorize(2, 2_200_000))
        // A clock that cannot be read is not held against the device.
        assertEquals(CallProfile.HD, YearClass.categorize(4, DeviceInfo.DEVICEINFO_UNKNOWN))
    }
}
