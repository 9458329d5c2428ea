/*
 * On every live captions emission, logs the value and rebuilds the primary action bar; true and
 * false both trigger the refresh.
 */
package com.renvevex.lime.hlsdk.controllers

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal class LiveCaptionsCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(showLiveCaptions: Boolean) {
        Timber.d("live captions observer: $showLiveCaptions")
        viewModel.updatePrimaryActionBar()
    }
}
