/*
 * Copies each emitted unseen chat count unchanged into the view model's unseen chat count state.
 */
package com.renvevex.lime.hlsdk.controllers

import kotlinx.coroutines.flow.FlowCollector

internal class UnseenChatCountCollector(
    private val viewModel: InCallViewModel
) : FlowCollector<Int> {
    override suspend fun emit(unseenChatCount: Int) {
        viewModel._unseenChatCount.value = unseenChatCount
    }
}
