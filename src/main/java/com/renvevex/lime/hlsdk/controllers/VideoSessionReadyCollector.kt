/*
 * Logs every readiness emission but refreshes the primary action bar only on true; false is only
 * logged.
 */
package com.renvevex.lime.hlsdk.controllers

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class VideoSessionReadyCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(ready: Boolean) {
        Timber.d("video session ready: $ready")
        if (ready) viewModel.updatePrimaryActionBar()
    }
}
