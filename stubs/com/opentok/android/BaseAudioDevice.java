/* Stand-in for OpenTok's BaseAudioDevice (see Session.java): the app's audio device and the bus it moves
 * samples through. With no media service, captured samples go nowhere and playback gets silence. */
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {
    private final AudioBus audioBus = new AudioBus();

    public abstract boolean initCapturer();

    public abstract boolean startCapturer();

    public abstract boolean stopCapturer();

    public abstract boolean destroyCapturer();

    public abstract boolean initRenderer();

    public abstract boolean startRenderer();

    public abstract boolean stopRenderer();

    public abstract boolean destroyRenderer();

    public abstract int getEstimatedCaptureDelay();

    public abstract int getEstimatedRenderDelay();

    public abstract AudioSettings getCaptureSettings();

    public abstract AudioSettings getRenderSettings();

    public abstract void onPause();

    public abstract void onResume();

    public AudioBus getAudioBus() {
        return audioBus;
    }

    /** Routing is the device's own work (AudioManager); the base only accepts the mode. */
    public boolean setOutputMode(OutputMode mode) {
        return true;
    }

    public BluetoothState getBluetoothState() {
        return BluetoothState.Disconnected;
    }

    public enum OutputMode { SpeakerPhone, Handset }

    public enum BluetoothState { Connected, Disconnected }

    public static class AudioSettings {
        private final int sampleRate;
        private final int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getNumChannels() {
            return numChannels;
        }
    }

    /** 16-bit samples. */
    public static class AudioBus {
        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {
        }

        /** Writes numberOfSamples silent samples from the buffer's position and returns how many. */
        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            int count = Math.max(0, Math.min(numberOfSamples, data.remaining() / 2));
            for (int i = 0; i < count * 2; i++) data.put(data.position() + i, (byte) 0);
            return count;
        }
    }
}
