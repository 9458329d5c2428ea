/*
 * Copies each emitted unseen AI chat count unchanged into the view model's state, with no clamping
 * or checks.
 */
package com.renvevex.lime.hlsdk.controllers

import kotlinx.coroutines.flow.FlowCollector

internal class UnseenAiChatCountCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Int> {
    override suspend fun emit(unseenAiChatCount: Int) {
        viewModel._unseenAiChatCount.value = unseenAiChatCount
    }
}
