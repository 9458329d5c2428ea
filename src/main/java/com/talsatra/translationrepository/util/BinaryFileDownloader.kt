/*
 * Streams the body of a GET response into the wrapped BinaryFileWriter and returns the number of
 * bytes written. Closing the downloader closes the writer and, through it, its output stream.
 */
package com.talsatra.translationrepository.util

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

internal class BinaryFileDownloader(private val client: OkHttpClient, private val writer: BinaryFileWriter) : AutoCloseable {

    @Throws(IOException::class, IllegalStateException::class)
    fun download(url: String): Long {
        val request = Request.Builder()
            .url(url)
            .build()
        val response = client.newCall(request).execute()
        // Any non-2xx status closes the response and throws an IOException that carries the status
        // code.
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Download failed with HTTP status ${response.code}")
        }
        // checkNotNull throws IllegalStateException when there is no body, which is why that
        // exception is declared.
        return writer.write(checkNotNull(response.body).byteStream())
    }

    @Throws(IOException::class)
    override fun close() {
        writer.close()
    }
}
