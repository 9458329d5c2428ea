/*
 * Pairs a download URL with the file name to save it under.
 */
package com.renvevex.lime.fragments.workbox.media

data class FileDownloadInfo(
    val downloadUrl: String,
    val fileName: String,
)
