/*
 * Reads a file's timestamp from RemoteFileModifiedTimeChecker by url alone, ignoring userId.
 * setFileTimestamp is a no-op, so this source is only read.
 */
package com.talsatra.translationrepository.datasource.timestamp

import com.talsatra.translationrepository.util.RemoteFileModifiedTimeChecker

internal class TimestampRemoteDataSource(private val timestampChecker: RemoteFileModifiedTimeChecker) : TimeStampDataSource {
    override fun getFileTimestamp(userId: String, url: String): Long =
            timestampChecker.getFileTimestamp(url)

    override fun setFileTimestamp(userId: String, timestamp: Long) {
    }
}
