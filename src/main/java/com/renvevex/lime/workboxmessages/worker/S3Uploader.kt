/*
 * Uploads content named by a string URI, or copies content at a url, with a given MIME type; both
 * return a String.
 */
package com.renvevex.lime.workboxmessages.worker

import android.content.Context
import java.io.FileNotFoundException

interface S3Uploader {
    /**
     * The throws declaration lets Java callers see FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    suspend fun upload(
        context: Context,
        stringUri: String,
        mimeType: String
    ): String

    suspend fun copy(
        context: Context,
        url: String,
        mimeType: String
    ): String
}
