/*
 * Chooses one DeviceProfile from Build.MANUFACTURER when the class is first initialised and
 * returns that same instance for the life of the process.
 */
package com.renvevex.lime.hlsdk.device;

import android.os.Build;

public class DeviceProfileFactory {

    private static final DeviceProfileFactory INSTANCE = new DeviceProfileFactory();

    private final DeviceProfile deviceProfile;

    private DeviceProfileFactory() {
        // Vuzix matches only when the whole manufacturer string equals "vuzix" in any case, while
        // the later checks match a lowercase substring. For example, "RealWear Inc" selects the
        // Realwear profile, and anything unmatched gets the default profile.
        if (Build.MANUFACTURER.equalsIgnoreCase("vuzix")) {
            deviceProfile = new VuzixDeviceProfile();
        } else if (Build.MANUFACTURER.toLowerCase().contains("realwear")) {
            deviceProfile = new RealwearDeviceProfile();
        } else if (Build.MANUFACTURER.toLowerCase().contains("zebra")) {
            deviceProfile = new ZebraDeviceProfile();
        } else {
            deviceProfile = new DefaultDeviceProfile();
        }
    }

    public static DeviceProfileFactory getInstance() {
        return INSTANCE;
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }
}
