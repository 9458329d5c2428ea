/*
 * Each Unit emission is a tick. The video stream's total bandwidth is turned into a bar count and
 * stored.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.lime.hlsdk.misc.NetworkUtils

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkBarsCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // With no video stream service set, nothing changes and the last bar count stays.
        viewModel.videoStreamService?.let { videoStreamService ->
            viewModel._networkBarsNumber.value =
                NetworkUtils.getNumberOfBarsFromBandwidth(videoStreamService.getTotalBandwidth())
        }
    }
}
