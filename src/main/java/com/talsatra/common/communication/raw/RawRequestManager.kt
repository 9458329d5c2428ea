/*
 * Reads a remote text file over a plain URL connection and returns its whole body as a string,
 * sending the storage auth cookie only when S3Manager says one is required.
 */
package com.talsatra.common.communication.raw

import com.talsatra.common.utils.s3uploader.S3Manager
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import kotlin.io.readText

object RawRequestManager {
    @Throws(IOException::class)
    fun readTextFile(
        fileUrl: String
    ): String {
        val url = URL(fileUrl)
        val connection: URLConnection = url.openConnection()
        // The cookie header must be set before getInputStream opens the connection; once the
        // request has been sent, request properties can no longer be changed.
        if (S3Manager.getInstance().isAuthCookieRequired) {
            connection.setRequestProperty("Cookie", S3Manager.getInstance().authCookieStr)
        }
        return connection.getInputStream().bufferedReader().use { it.readText() }
    }
}
