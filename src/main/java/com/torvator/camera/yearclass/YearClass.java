package com.torvator.camera.yearclass;

import com.torvator.camera.CallProfile;

/**
 * Picks the highest call profile this device's hardware can carry, from its CPU cores and clock.
 */
public class YearClass {

    /** Cores and clock (KHz) a device needs for HD video. */
    static final int HD_MIN_CORES = 4;
    static final int HD_MIN_FREQ_KHZ = 1_500_000;

    private static volatile CallProfile sCallProfile;

    public static CallProfile get() {
        if (sCallProfile == null) {
            sCallProfile = categorize(DeviceInfo.getNumberOfCPUCores(), DeviceInfo.getCPUMaxFreqKHz());
        }
        return sCallProfile;
    }

    /**
     * HD for at least {@link #HD_MIN_CORES} cores at {@link #HD_MIN_FREQ_KHZ} (an unknown clock is not held
     * against the device), SD otherwise.
     */
    static CallProfile categorize(int cores, int maxFreqKHz) {
        boolean fastEnough = maxFreqKHz == DeviceInfo.DEVICEINFO_UNKNOWN || maxFreqKHz >= HD_MIN_FREQ_KHZ;
        return cores >= HD_MIN_CORES && fastEnough ? CallProfile.HD : CallProfile.SD;
    }
}
