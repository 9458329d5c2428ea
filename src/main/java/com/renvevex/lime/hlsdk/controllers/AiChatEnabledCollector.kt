/*
 * Copies each emitted Boolean straight into the view model's AI chat enabled state, replacing the
 * previous value.
 */
package com.renvevex.lime.hlsdk.controllers

import kotlinx.coroutines.flow.FlowCollector

internal class AiChatEnabledCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(enabled: Boolean) {
        viewModel._aiChatEnabled.value = enabled
    }
}
