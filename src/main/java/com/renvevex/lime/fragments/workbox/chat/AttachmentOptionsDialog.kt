/*
 * Data for the attachment options dialog, carrying only the knowledgeEnabled flag.
 */
package com.renvevex.lime.fragments.workbox.chat

data class AttachmentOptionsDialog(
    val knowledgeEnabled: Boolean
)
