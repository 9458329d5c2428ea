/*
 * Holds preformatted stream statistics as strings and renders them as tab-separated label lines.
 */
package com.renvevex.lime.hlsdk.models.gss.av.callstats

class DebugStats(
    val title: String,
    val resolution: String,
    val fps: String,
    val totalPacketLoss: String,
    val recentPacketLoss: String,
    val recentVideoKbps: String
) {
    /**
     * Builds a new six-line list on each call, with bitrate placed before the two packet-loss
     * lines.
     */
    fun getStringList(): MutableList<String> {
        val list = mutableListOf<String>()
        list.add("Stream:\t$title")
        list.add("Resolution:\t$resolution")
        list.add("FPS:\t$fps")
        list.add("Bitrate (kbps):\t$recentVideoKbps")
        list.add("Packet loss (total):\t$totalPacketLoss")
        list.add("Packet loss (recent):\t$recentPacketLoss")
        return list
    }
}
