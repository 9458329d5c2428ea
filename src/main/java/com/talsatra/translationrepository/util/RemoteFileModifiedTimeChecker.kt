/*
 * Reads a remote file's Last-Modified header with a HEAD request and turns it into Unix seconds.
 * Every failure, including a missing header, a network error or a parse error, is logged and gives
 * 0.
 */
package com.talsatra.translationrepository.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

private const val LAST_MODIFIED_HEADER = "Last-Modified"
private const val MILLISECONDS_IN_SECOND = 1000

internal class RemoteFileModifiedTimeChecker (private val client: OkHttpClient) {

    fun getFileTimestamp(url: String): Long {
        Timber.d("getFileTimestamp: $url")
        return try {
            val request = Request.Builder().url(url).head().build()
            val firstHeadersRes = client.newCall(request).execute()
            // use closes the response after the header is read. A missing header is null, so
            // checkNotNull throws and the outer catch returns 0.
            val timestamp = firstHeadersRes.use { it.header(LAST_MODIFIED_HEADER) }
            convertTimestamp(checkNotNull(timestamp))
        } catch (e: Exception) {
            Timber.e(e)
            0L
        }
    }

    private fun convertTimestamp(dateString: String): Long {
        // This is the HTTP-date format. Locale.ENGLISH is needed so that English day and month
        // names parse on any device locale.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        return try {
            // Milliseconds are divided down to whole seconds, and the remainder is truncated. For
            // example, 1700000123456 ms becomes 1700000123.
            val unixTimestamp = checkNotNull(sdf.parse(dateString)).time / MILLISECONDS_IN_SECOND
            Timber.d("Unix Timestamp: $unixTimestamp")
            unixTimestamp
        } catch (e: ParseException) {
            Timber.e(e)
            0L
        } catch (e: IllegalStateException) {
            Timber.e(e)
            0L
        }
    }
}
