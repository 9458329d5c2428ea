/*
 * Holds one snapshot of cumulative audio or video counters from OpenTok publisher or subscriber
 * stats, all in one shape. Factory methods map each SDK stats type into it. getRawStatsDiff
 * subtracts an older snapshot from a newer one to get the change over an interval. Snapshots are
 * ordered by timestamp only.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

data class OpenTokRawStats(
        val timeStamp:Double,
        val bytesSent:Long,
        val packetsLost:Long,
        val packetsSent:Long) : Comparable<OpenTokRawStats> {
    companion object {
        fun rawStatsFromPublisherVideoStats(publisherVideoStats:PublisherKit.PublisherVideoStats) : OpenTokRawStats {
            return OpenTokRawStats(publisherVideoStats.timeStamp, publisherVideoStats.videoBytesSent, publisherVideoStats.videoPacketsLost, publisherVideoStats.videoPacketsSent)
        }
        fun rawStatsFromPublisherAudioStats(publisherAudioStats:PublisherKit.PublisherAudioStats) : OpenTokRawStats {
            return OpenTokRawStats(publisherAudioStats.timeStamp, publisherAudioStats.audioBytesSent, publisherAudioStats.audioPacketsLost, publisherAudioStats.audioPacketsSent)
        }
        fun rawStatsFromSubscriberVideoStats(subscriberVideoStats:SubscriberKit.SubscriberVideoStats): OpenTokRawStats {
            // Subscriber counts are received totals, converted to Long and stored in the sent
            // fields so both directions use the same shape.
            return OpenTokRawStats(subscriberVideoStats.timeStamp, subscriberVideoStats.videoBytesReceived.toLong(), subscriberVideoStats.videoPacketsLost.toLong(), subscriberVideoStats.videoPacketsReceived.toLong())
        }
        fun rawStatsFromSubscriberAudioStats(subscriberAudioStats:SubscriberKit.SubscriberAudioStats) : OpenTokRawStats {
            return OpenTokRawStats(subscriberAudioStats.timeStamp, subscriberAudioStats.audioBytesReceived.toLong(), subscriberAudioStats.audioPacketsLost.toLong(), subscriberAudioStats.audioPacketsReceived.toLong())
        }

        /**
         * Subtracts field by field. For example, timestamps 5000.0 and 3000.0 with bytesSent 90000
         * and 60000 give an interval of 2000.0 and 30000 bytes. Swapping the arguments gives
         * negative values.
         */
        fun getRawStatsDiff(newerStats: OpenTokRawStats, olderStats: OpenTokRawStats): OpenTokRawStats {
            return OpenTokRawStats(
                    newerStats.timeStamp - olderStats.timeStamp,
                    newerStats.bytesSent - olderStats.bytesSent,
                    newerStats.packetsLost - olderStats.packetsLost,
                    newerStats.packetsSent - olderStats.packetsSent)
        }

    }

    /**
     * Compares timeStamp alone, so two snapshots with equal times but different counters compare
     * as 0 even though equals treats them as different.
     */
    override fun compareTo(other: OpenTokRawStats): Int {
        return if (timeStamp == other.timeStamp)
            0
        else {
            if (timeStamp > other.timeStamp)
                1
            else
                -1
        }
    }

    override fun toString(): String {
        val b = StringBuilder()
        b.append(String.format("timeStamp:\t%s\n", timeStamp))
        b.append(String.format("bytesSent:\t%s\n", bytesSent))
        b.append(String.format("packetsLost:\t%s\n", packetsLost))
        b.append(String.format("packetsSent:\t%s\n", packetsSent))
        return b.toString()
    }
}
