package com.talsatra.baseclient.camera.vm.states;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Elapsed recording time in milliseconds, posted while a video records.
 */
public class RecordResponse {
    private final long time;

    public RecordResponse(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * The elapsed time as minutes and seconds, e.g. 65,400 ms gives "01:05".
     */
    public String getFormattedTime() {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(time);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
