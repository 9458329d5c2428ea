/*
 * Collects OpenTok publisher and subscriber statistics and keeps a rolling per-second history,
 * from which rate differences over a window of ticks are computed. SDK callbacks and the
 * onSubscriber*Stats methods overwrite the latest snapshot for the publisher or for each stream
 * id. A background thread started at construction copies those snapshots into history lists once
 * per second. The diff getters compare the newest history entry with an earlier one, and
 * getTotalBandwidth turns those diffs into per-participant rates. The thread runs until shutDown
 * clears its flag.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import timber.log.Timber

class CallStatsReceiver : PublisherKit.VideoStatsListener, PublisherKit.AudioStatsListener {

    /**
     * Receives the first publisher video stat of each onVideoStats callback; startAnalyzing and
     * stopAnalyzing delegate to it and do nothing while it is null.
     */
    var callStatsAnalyzer: CallStatsAnalyzer? = null

    /**
     * Each entry is one tick's snapshot of all publisher stats from a callback; the diff getters
     * use only element 0 of a snapshot.
     */
    private val publisherVideoStats = mutableListOf<List<OpenTokRawStats>>()
    private val publisherAudioStats = mutableListOf<List<OpenTokRawStats>>()
    /**
     * Per stream id, one stats value per tick, oldest first.
     */
    private val subscriberVideoStats = mutableMapOf<String, MutableList<OpenTokRawStats>>()
    private val subscriberAudioStats = mutableMapOf<String, MutableList<OpenTokRawStats>>()

    /**
     * onVideoStats replaces this list rather than changing it, so the loop may append the same
     * list instance on several ticks until a new callback arrives.
     */
    private var currentPublisherVideoStats = mutableListOf<OpenTokRawStats>()
    private var currentPublisherAudioStats = mutableListOf<OpenTokRawStats>()
    /**
     * ConcurrentHashMap lets the storing loop iterate these maps while callbacks write entries,
     * without a ConcurrentModificationException.
     */
    var currentSubscriberVideoStats: MutableMap<String, OpenTokRawStats> = ConcurrentHashMap()
    var currentSubscriberAudioStats: MutableMap<String, OpenTokRawStats> = ConcurrentHashMap()

    private var isRunning = true

    init {
        // Starts on construction, so history fills before any callback; the first ticks store
        // empty publisher snapshots.
        thread {
            startStoringStats()
        }
    }

    private fun startStoringStats() {
        while (isRunning) {

            publisherVideoStats.add(currentPublisherVideoStats)
            // Caps history at 30 ticks, about 30 seconds at the 1000 ms sleep, dropping the oldest
            // first.
            while (publisherVideoStats.size > 30) {
                publisherVideoStats.removeAt(0)
            }

            publisherAudioStats.add(currentPublisherAudioStats)
            while (publisherAudioStats.size > 30) {
                publisherAudioStats.removeAt(0)
            }

            // Iterate over subscriber video stats
            for ((subscriberId, videoStats) in currentSubscriberVideoStats) {
                if (subscriberVideoStats.containsKey(subscriberId)) {
                    subscriberVideoStats[subscriberId]?.add(videoStats)

                    while (subscriberVideoStats[subscriberId]?.size ?: 0 > 30) {
                        subscriberVideoStats[subscriberId]?.removeAt(0)
                    }
                } else {
                    // A stream seen for the first time starts with one entry.
                    subscriberVideoStats[subscriberId] = mutableListOf(videoStats)
                }
            }

            // Iterate over subscriber audio stats
            for ((subscriberId, audioStats) in currentSubscriberAudioStats) {
                if (subscriberAudioStats.containsKey(subscriberId)) {
                    subscriberAudioStats[subscriberId]?.add(audioStats)

                    while (subscriberAudioStats[subscriberId]?.size ?: 0 > 30) {
                        subscriberAudioStats[subscriberId]?.removeAt(0)
                    }
                } else {
                    subscriberAudioStats[subscriberId] = mutableListOf(audioStats)
                }
            }

            // Sets the tick length; after shutDown the loop finishes the current iteration before
            // it exits.
            Thread.sleep(1000)
        }
    }

    /**
     * Returns null when the newest snapshot or the chosen comparison snapshot is empty; otherwise
     * it diffs the first stat of each.
     */
    fun getPublisherVideoStatsDiff(timeInterval: Int): OpenTokRawStats? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, publisherVideoStats.size)

        if (publisherVideoStats.last().isEmpty()) {
            return null
        }

        // Example: with 30 entries and timeInterval 5 the comparison index is 24, five ticks
        // before index 29. With 3 entries the condition fails and the oldest entry is used, so the
        // window is shorter than requested.
        if (publisherVideoStats.size - timeInterval >= 1) {
            val comparison = publisherVideoStats[publisherVideoStats.size - timeInterval - 1]
            return if (comparison.isEmpty()) {
                null
            } else {
                OpenTokRawStats.getRawStatsDiff(publisherVideoStats.last()[0], comparison[0])
            }
        } else {
            if (publisherVideoStats[0].isEmpty()) {
                return null
            } else {
                return OpenTokRawStats.getRawStatsDiff(publisherVideoStats.last()[0], publisherVideoStats[0][0])
            }
        }
    }

    /**
     * Same window rules as getPublisherVideoStatsDiff, applied to audio snapshots.
     */
    fun getPublisherAudioStatsDiff(timeInterval: Int): OpenTokRawStats? {
        Timber.d("andrsdk-150 timeInterval: %s list size: %s", timeInterval, publisherAudioStats.size)

        if (publisherAudioStats.last().isEmpty()) {
            return null
        }

        if (publisherAudioStats.size - timeInterval >= 1) {
            val comparison = publisherAudioStats[publisherAudioStats.size - timeInterval - 1]
            return if (comparison.isEmpty()) {
                null
            } else {
                OpenTokRawStats.getRawStatsDiff(publisherAudioStats.last()[0], comparison[0])
            }
        } else {
            if (publisherAudioStats[0].isEmpty()) {
                return null
            } else {
                return OpenTokRawStats.getRawStatsDiff(publisherAudioStats.last()[0], publisherAudioStats[0][0])
            }
        }
    }

    /**
     * Returns null for an unknown stream or an empty history; otherwise it compares the newest
     * value with the one timeInterval ticks earlier, or with the oldest when fewer ticks exist.
     */
    fun getSubscriberVideoStatsDiff(timeInterval: Int, streamId: String): OpenTokRawStats? {
        val subscriberStats = subscriberVideoStats[streamId]
        return if (subscriberStats.isNullOrEmpty()) {
            null
        } else {
            if (subscriberStats.size - timeInterval >= 1) {
                val comparison = subscriberStats[subscriberStats.size - timeInterval - 1]
                OpenTokRawStats.getRawStatsDiff(subscriberStats.last(), comparison)
            } else {
                OpenTokRawStats.getRawStatsDiff(subscriberStats.last(), subscriberStats.first())
            }
        }
    }

    /**
     * Audio counterpart of getSubscriberVideoStatsDiff, with the same window rules.
     */
    fun getSubscriberAudioStatsDiff(timeInterval: Int, streamId: String): OpenTokRawStats? {
        val subscriberStats = subscriberAudioStats[streamId]
        return if (subscriberStats.isNullOrEmpty()) {
            null
        } else {
            if (subscriberStats.size - timeInterval >= 1) {
                val comparison = subscriberStats[subscriberStats.size - timeInterval - 1]
                OpenTokRawStats.getRawStatsDiff(subscriberStats.last(), comparison)
            } else {
                OpenTokRawStats.getRawStatsDiff(subscriberStats.last(), subscriberStats.first())
            }
        }
    }

    /**
     * Only stops the storing loop; stored history and current snapshots are kept.
     */
    fun shutDown() {
        isRunning = false
    }

    fun startAnalyzing() {
        callStatsAnalyzer?.startAnalyzing()
    }

    fun stopAnalyzing() {
        callStatsAnalyzer?.stopAnalyzing()
    }

    /**
     * Appends to history outside the loop; the loop's next tick trims any excess over 30.
     */
    fun addPublisherVideoStats(openTokRawPublisherStats: List<OpenTokRawStats>) {
        publisherVideoStats.add(openTokRawPublisherStats)
    }

    fun onSubscriberVideoStats(streamId: String, subscriberVideoStats: SubscriberKit.SubscriberVideoStats?) {
        if (subscriberVideoStats != null) {
            currentSubscriberVideoStats[streamId] = OpenTokRawStats.rawStatsFromSubscriberVideoStats(subscriberVideoStats)
        }
    }

    /**
     * Stores all stats as the current snapshot and also forwards the first one to the analyzer;
     * onAudioStats only stores its snapshot.
     */
    override fun onVideoStats(publisherKit: PublisherKit?, videoStats: Array<out PublisherKit.PublisherVideoStats>?) {
        if (videoStats != null) {
            currentPublisherVideoStats = videoStats.map { OpenTokRawStats.rawStatsFromPublisherVideoStats(it) }.toMutableList()
        }
        videoStats?.let {
            it[0]
        }?.let {
            OpenTokRawStats.rawStatsFromPublisherVideoStats(it)
        }?.let {
            callStatsAnalyzer?.addPublisherVideoStats(it)
        }
    }

    fun onSubscriberAudioStats(streamId: String, subscriberAudioStats: SubscriberKit.SubscriberAudioStats?) {
        if (subscriberAudioStats != null) {
            currentSubscriberAudioStats[streamId] = OpenTokRawStats.rawStatsFromSubscriberAudioStats(subscriberAudioStats)
        }
    }

    override fun onAudioStats(publisherKit: PublisherKit?, publisherAudioStats: Array<out PublisherKit.PublisherAudioStats>?) {
        if (publisherAudioStats != null) {
            currentPublisherAudioStats = publisherAudioStats.map { OpenTokRawStats.rawStatsFromPublisherAudioStats(it) }.toMutableList()
        }
    }


    /**
     * Removes only the current snapshots, so the loop stops extending this stream's history while
     * the stored entries stay readable by the diff getters.
     */
    fun removeSubscriber(streamId: String) {
        currentSubscriberVideoStats.remove(streamId)
        currentSubscriberAudioStats.remove(streamId)
    }

    /**
     * Returns the smallest combined video plus audio rate among the counted participants, or -1
     * when none has both diffs.
     */
    fun getTotalBandwidth(): Long {
        val bandwidthList = mutableListOf<Long>()
        val localParticipant = HLGssVideoManager.localParticipant

        if (shouldCountParticipantBandwidth(localParticipant)) {
            // A window of 5 ticks, about five seconds of history.
            val localVideoStatsDiff = getPublisherVideoStatsDiff(5)?.let {
                CallStatsAnalyzer.getKbpsFromStatsDiff(it)
            }

            val localAudioStatsDiff = getPublisherAudioStatsDiff(5)?.let {
                CallStatsAnalyzer.getKbpsFromStatsDiff(it)
            }

            // A participant counts only when both the video and audio diffs exist. Its value is
            // the sum of the two rates from getKbpsFromStatsDiff.
            if (localVideoStatsDiff != null && localAudioStatsDiff != null) {
                bandwidthList.add(localVideoStatsDiff + localAudioStatsDiff)
            }
        }

        val remoteParticipants = HLGssVideoManager.remoteParticipants

        for (participant in remoteParticipants) {
            if (shouldCountParticipantBandwidth(participant)) {
                // Subscriber histories are keyed by this stream id, so it must match the streamId
                // passed to onSubscriberVideoStats and onSubscriberAudioStats.
                val remoteId = participant.openTokStreamId

                val remoteVideoDiff = getSubscriberVideoStatsDiff(5, remoteId)?.let {
                    CallStatsAnalyzer.getKbpsFromStatsDiff(it)
                }

                val remoteAudioDiff = getSubscriberAudioStatsDiff(5, participant.openTokStreamId)?.let {
                    CallStatsAnalyzer.getKbpsFromStatsDiff(it)
                }

                if (remoteVideoDiff != null && remoteAudioDiff != null) {
                    bandwidthList.add(remoteVideoDiff + remoteAudioDiff)
                }
            }
        }

        // Sorting ascending and taking index 0 yields the smallest rate, e.g. [800, 350, 1200]
        // returns 350.
        return if (bandwidthList.size > 0) {
            bandwidthList.sort()
            Timber.d("total bandwidth numbers %s", bandwidthList)
            return bandwidthList[0]
        } else {
            -1
        }
    }

    /**
     * Counts a participant only when its camera is on and its id differs from the observer id.
     */
    private fun shouldCountParticipantBandwidth(participant: StateParticipant): Boolean {
        return HLGssVideoManager.isStateParticipantCameraOn(participant) && participant.participantId != HLGssVideoManager.getObserverId()
    }
}
