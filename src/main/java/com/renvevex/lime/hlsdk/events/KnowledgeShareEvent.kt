/*
 * Event carrying a local Uri and its knowledge type.
 */
package com.renvevex.lime.hlsdk.events

import android.net.Uri

data class KnowledgeShareEvent(val localUri: Uri, val knowledgeType: KnowledgeType)
