/*
 * Wraps an HLVideoEntryInfo in a data class holding the active entry.
 */
package com.renvevex.lime.controllers.session

import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo

data class ActiveEntryWrapper(
val entry: HLVideoEntryInfo
)
