/*
 * Collects subscriber audio and video statistics from the OpenTok callbacks and, on a timer, turns
 * them into per-window packet-loss ratios and bit rates. The callbacks only overwrite the latest
 * cumulative counters in two CallStats objects. Each tick derives deltas from those counters and
 * appends one bandwidth map and one packet-loss map, sharing one timestamp, to two lists. The
 * lists are sent as a network event once they hold SEND_DELAY entries or when stop() is called,
 * and both the append and the send lock on this instance.
 */
package com.renvevex.lime.hlsdk.models.gss;

import com.opentok.android.SubscriberKit;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class OpenTokSessionStatsReporter implements SubscriberKit.VideoStatsListener, SubscriberKit.AudioStatsListener {

    /**
     * Sampling window in seconds: the timer first fires after half of it (5000 ms) and then every
     * full window (10000 ms).
     */
    private static final int TIME_WINDOW = 10;
    /**
     * Number of samples buffered before sending; 12 ticks of 10 seconds make up the two minutes.
     */
    private static int SEND_DELAY = 12; // every 2 minutes
    private List<Map<String, Object>> packetLoss = new ArrayList<>();
    private List<Map<String, Object>> bandwidth = new ArrayList<>();
    private CallStats videoStats = new CallStats();
    private CallStats audioStats = new CallStats();
    private Timer timer;

    public void start() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Both objects are advanced on every tick; a stream with no callback since the
                // last tick keeps its old counters, so its byte and packet deltas are zero.
                audioStats.calculateStats();
                videoStats.calculateStats();

                // Only the video sample's timestamp is recorded, and both maps of this tick share
                // it.
                String timeStamp = String.format(Locale.ROOT, "%.6f",
                        videoStats.timeStamp * 1000.0 / 1000.0);

                Map<String, Object> bandwidthMap = new HashMap<>();
                bandwidthMap.put("audio", audioStats.bandwidth);
                bandwidthMap.put("timestamp", timeStamp);
                bandwidthMap.put("video", videoStats.bandwidth);
                bandwidthMap.put("result", "N/A");
                Map<String, Object> packetLossMap = new HashMap<>();
                packetLossMap.put("audio", audioStats.plRatio);
                packetLossMap.put("timestamp", timeStamp);
                packetLossMap.put("video", videoStats.plRatio);
                packetLossMap.put("result", "N/A");

                // This is the same monitor that the synchronized sendStats uses, so the send here
                // re-enters the lock and no tick can append while the lists are being copied and
                // cleared.
                synchronized (OpenTokSessionStatsReporter.this) {
                    bandwidth.add(bandwidthMap);
                    packetLoss.add(packetLossMap);

                    // Only the bandwidth list's size is checked; both lists grow together, so with
                    // SEND_DELAY 12 the twelfth tick sends twelve entries of each and empties
                    // both.
                    if (bandwidth.size() >= SEND_DELAY) {
                        sendStats();
                    }
                }
            }
        }, TIME_WINDOW / 2 * 1000, TIME_WINDOW * 1000);
    }

    public void stop() {
        // Buffered samples are sent before the timer is cancelled, so a partial window is still
        // reported; if start() was never called, an event with empty lists is sent.
        sendStats();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAudioStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberAudioStats subscriberAudioStats) {
        audioStats.setStats(subscriberAudioStats);
        // Only the latest call id is kept, and a missing id becomes an empty string; sendStats
        // reports the video object's id.
        String callId = HLGssVideoManager.INSTANCE.getCallId();
        audioStats.callId = (callId == null) ? "" : callId;
    }

    @Override
    public void onVideoStats(SubscriberKit subscriberKit, SubscriberKit.SubscriberVideoStats subscriberVideoStats) {
        videoStats.setStats(subscriberVideoStats);
        String callId = HLGssVideoManager.INSTANCE.getCallId();
        videoStats.callId = (callId == null) ? "" : callId;
    }

    /**
     * Copies, then clears, both lists under the lock, so later ticks append to the emptied
     * originals and not to the lists handed over.
     */
    private synchronized void sendStats() {
        ArrayList<Map<String, Object>> sendPacketLoss = new ArrayList<>(packetLoss);
        ArrayList<Map<String, Object>> sendBandwidth = new ArrayList<>(bandwidth);
        packetLoss.clear();
        bandwidth.clear();
        HLClient.INSTANCE.getHlGaldrClient().sendNetworkEvent(sendPacketLoss, sendBandwidth, videoStats.callId);
    }

    /**
     * Holds one media type's latest cumulative counters from the SDK, together with the values
     * seen at the previous tick, from which calculateStats derives per-window figures.
     */
    private static class CallStats {
        double timeStamp;
        double previousTimestamp;
        double plRatio;
        int bandwidth;
        int packetsLost;
        int previousPacketsLost;
        int packetsReceived;
        int previousPacketsReceived;
        int bytesReceived;
        int previousBytes;
        String callId = "";

        void setStats(SubscriberKit.SubscriberVideoStats videoStats) {
            packetsLost = videoStats.videoPacketsLost;
            packetsReceived = videoStats.videoPacketsReceived;
            bytesReceived = videoStats.videoBytesReceived;
            // The SDK timestamp is divided by 1000 before it is stored, and calculateStats divides
            // bits by differences of this stored value.
            timeStamp = videoStats.timeStamp / 1000.0;
        }

        void setStats(SubscriberKit.SubscriberAudioStats audioStats) {
            packetsLost = audioStats.audioPacketsLost;
            packetsReceived = audioStats.audioPacketsReceived;
            bytesReceived = audioStats.audioBytesReceived;
            timeStamp = audioStats.timeStamp / 1000.0;
        }

        void calculateStats() {
            //pl ratio calculation
            if (previousPacketsReceived != 0) {
                long packetLossDelta = packetsLost - previousPacketsLost;
                long packetSizeDelta = packetsReceived - previousPacketsReceived + packetLossDelta;
                // A zero or negative total, as when the counters did not move, yields 0 instead of
                // a division.
                if (packetSizeDelta > 0) {
                    plRatio = packetLossDelta / (double) packetSizeDelta;
                } else {
                    plRatio = 0;
                }
            }
            // The baselines are updated even on the first tick, which is what lets the ratio be
            // computed on the next one.
            previousPacketsLost = packetsLost;
            previousPacketsReceived = packetsReceived;

            //Bandwidth calculation
            double bitsReceived = 8 * (bytesReceived - previousBytes);
            double timeDelta = timeStamp - previousTimestamp;
            bandwidth = (int) (bitsReceived / timeDelta);
            previousTimestamp = timeStamp;
            previousBytes = bytesReceived;
        }
    }
}
