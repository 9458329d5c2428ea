/*
 * Polls publisher video statistics on a background thread and turns each sample into a
 * call-profile recommendation. startAnalyzing bumps a generation counter and starts a thread that
 * waits 5 s, then repeatedly asks callStatsReceiver for a stats diff, computes kbps and loss, and
 * posts reportNetworkQuality to the main thread. The wait starts at 5 s and widens to 10 s after
 * three ramp-up passes. addPublisherVideoStats and the main-thread posts keep the previous and
 * latest raw samples, used only for the debug text; stopAnalyzing clears the flag so the loop
 * exits after its current sleep.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.torvator.camera.CallProfile
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Periodically analyzes the publisher video stats and recommends a call
 * profile based on the measured bandwidth and packet loss.
 */
class CallStatsAnalyzer(private val publishRecommendationListener: PublishRecommendationListener, private val callStatsReceiver: CallStatsReceiver) {
    /**
     * Raw samples: previous takes the first sample after a reset, then is advanced to latest after
     * each report.
     */
    private var previousPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
    private var latestPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
    /**
     * Cleared by stopAnalyzing; the worker loop checks it on every pass.
     */
    var isAnalyzing = false

    /**
     * Incremented by each start; a worker exits once this differs from the value it captured, so a
     * stop followed by a quick start ends the old thread rather than leaving two running.
     */
    @Volatile
    private var analyzeGeneration = 0

    // initial interval
    private var analyzeInterval: Long = RAMP_UP_INTERVAL    //milliseconds

    fun addPublisherVideoStats(openTokRawPublisherStats: OpenTokRawStats) {
        // A zero timestamp marks the reset state, so the first sample after construction or
        // stopAnalyzing becomes the baseline.
        if (previousPublisherVideoStats.timeStamp == 0.0) {
            previousPublisherVideoStats = openTokRawPublisherStats
        }
        latestPublisherVideoStats = openTokRawPublisherStats
    }

    fun startAnalyzing() {
        Timber.d("andrsdk-150>>> start analyzing")
        if (!isAnalyzing) {
            isAnalyzing = true
            analyzeGeneration++
            analyzeInterval = RAMP_UP_INTERVAL
            // The getter of publisherVideoKiloBitsPerSecond is the worker loop, so evaluating the
            // property inside the started thread runs it.
            thread(true) { publisherVideoKiloBitsPerSecond }
        }
    }

    fun stopAnalyzing() {
        Timber.d("andrsdk-150>>> stop analyzing")
        this.isAnalyzing = false
        previousPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
        latestPublisherVideoStats = OpenTokRawStats(0.0, 0, 0, 0)
    }

    private val publisherVideoKiloBitsPerSecond: Unit
        private get() {
            val generation = analyzeGeneration
            // The first wait lets stats build up before the first diff is requested.
            Thread.sleep(RAMP_UP_INTERVAL)
            var changeIntervalCount = 0
            while (this.isAnalyzing && generation == analyzeGeneration) {
                // Window length in whole seconds: 5 during ramp-up, 10 once stable.
                val stats = callStatsReceiver.getPublisherVideoStatsDiff((analyzeInterval / 1000).toInt())
                if (stats != null) {
                    val kbps = getKbpsFromStatsDiff(stats)
                    val percentPacketLoss = getPercentPacketLossFromStatsDiff(stats)

                    //we're in the background thread so post this action
                    CoroutineScope(Dispatchers.Main).launch {
                        reportNetworkQuality(kbps, percentPacketLoss)
                        previousPublisherVideoStats = latestPublisherVideoStats
                    }
                }
                Thread.sleep(analyzeInterval)
                // Example: ramp-up passes 1 and 2 leave the count at 1 and 2; pass 3 makes it 3,
                // which exceeds 2, so later waits use 10 s. The generation check keeps a stale
                // worker from changing the interval after a restart.
                if (generation == analyzeGeneration && analyzeInterval == RAMP_UP_INTERVAL) {
                    if (++changeIntervalCount > 2) {
                        changeIntervalCount = 0
                        analyzeInterval = STABLE_INTERVAL
                    }
                }
            }
        }

    private fun reportNetworkQuality(kbps: Long, percentPacketLoss: Float) {
        Timber.d("andrsdk-150>>> reportNetworkQuality current kbps: %s current percentPacketLoss: %s"
                    ,kbps, percentPacketLoss)

        // Debug text: total lost and lifetime loss percent from latest, then lost since previous
        // and windowed loss percent, where a NaN window loss shows as 0.
        val stats = DebugStats(
            "", "", "",
            "${latestPublisherVideoStats.packetsLost} / ${latestPublisherVideoStats.packetsLost.toFloat() / latestPublisherVideoStats.packetsSent * 100}%",
            "${latestPublisherVideoStats.packetsLost - previousPublisherVideoStats.packetsLost} / ${if (percentPacketLoss.isNaN()) 0 else 100 * percentPacketLoss}%",
            kbps.toString()
        )

        // Tiers are tried top down: 500+ kbps with loss at most 1% gives HD; 300+, over 150 or
        // over 75 kbps with loss at most 5% give SD; anything else, including NaN loss, gives
        // AUDIO_PLUS. Example: 320 kbps at 0.03 loss yields SD.
        if (kbps >= HL_TOK_STATS_BANDWIDTH_720P_GOOD && percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_GOOD) {
            publishRecommendationListener.onPublishRecommendation(CallProfile.HD, stats)
        } else if (kbps >= HL_TOK_STATS_BANDWIDTH_480P_GOOD
            && percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE) {
            publishRecommendationListener.onPublishRecommendation(CallProfile.SD, stats)
        } else if (kbps > HL_TOK_STATS_BANDWIDTH_240P_GOOD
            && percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE) {
            publishRecommendationListener.onPublishRecommendation(CallProfile.SD, stats)
        } else if (kbps > HL_TOK_STATS_BANDWIDTH_120P_GOOD
            && percentPacketLoss <= HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE) {
            publishRecommendationListener.onPublishRecommendation(CallProfile.SD, stats)
        } else {
            publishRecommendationListener.onPublishRecommendation(CallProfile.AUDIO_PLUS, stats)
        }
    }

    companion object {
        /**
         * Loss thresholds are fractions (0.01 means 1%), matching the ratio from
         * getPercentPacketLossFromStatsDiff.
         */
        private const val HL_TOK_STATS_PACKET_LOSS_GOOD = 0.01
        private const val HL_TOK_STATS_PACKET_LOSS_ACCEPTABLE = 0.05
        private const val HL_TOK_STATS_PACKET_LOSS_BAD = 0.10
        private const val HL_TOK_STATS_BANDWIDTH_720P_GOOD = 500
        private const val HL_TOK_STATS_BANDWIDTH_480P_GOOD = 300
        private const val HL_TOK_STATS_BANDWIDTH_240P_GOOD = 150
        private const val HL_TOK_STATS_BANDWIDTH_120P_GOOD = 75
        private const val RAMP_UP_INTERVAL = 5000L         // 5 seconds
        private const val STABLE_INTERVAL = 10 * 1000L     // 10 seconds
        /**
         * Divides by timeStamp/1000, so timeStamp is taken as the window in milliseconds; e.g.
         * 640000 bytes over 5000 ms gives 640000*8/1024/5 = 1000 kbps.
         */
        fun getKbpsFromStatsDiff(statsDiff: OpenTokRawStats): Long {
            //kbps (bits)
            return (statsDiff.bytesSent * 8 / 1024 / (statsDiff.timeStamp / 1000)).toLong()
        }

        /**
         * Returns a fraction, e.g. 3 lost of 100 sent gives 0.03; 0/0 gives NaN, which fails every
         * quality tier.
         */
        fun getPercentPacketLossFromStatsDiff(statsDiff: OpenTokRawStats): Float {
            return statsDiff.packetsLost.toFloat() / statsDiff.packetsSent.toFloat()
        }
    }

}
