/*
 * Receives a knowledge item chosen during a call, given as a local Uri with its type and mode.
 */
package com.talsatra.common.help_lightning

import android.net.Uri

interface TorvaTorInCallHandler {
    fun onKnowledgeSelected(localUri: Uri, knowledgeType: String, selectionMode: String?)
}
