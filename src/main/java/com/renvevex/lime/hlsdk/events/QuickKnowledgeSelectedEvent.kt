/*
 * Event value holding only the local Uri that was selected.
 */
package com.renvevex.lime.hlsdk.events

import android.net.Uri

data class QuickKnowledgeSelectedEvent(val localUri: Uri)
