/* Stand-in for OpenTok's AudioDeviceManager (see Session.java): holds the audio device the app installs. */
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static synchronized void setAudioDevice(BaseAudioDevice device) {
        audioDevice = device;
    }

    public static synchronized BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }
}
