/*
 * Logs each zooming state and refreshes the screen buttons. The emitted state is only logged and
 * never passed to updateScreenButtons.
 */
package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.ZoomingState

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class ZoomingStateCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<ZoomingState> {
    override suspend fun emit(state: ZoomingState) {
        Timber.d("zoomingState observer: $state")
        viewModel.updateScreenButtons()
    }
}
