/*
 * Stores timestamps in SharedPrefsManager keyed by userId alone. The url argument of
 * getFileTimestamp is ignored, so one stored value covers every url for that user.
 */
package com.talsatra.translationrepository.datasource.timestamp

import com.talsatra.translationrepository.util.SharedPrefsManager

internal class TimestampLocalDataSource(private val persistentManager: SharedPrefsManager) : TimeStampDataSource {
    override fun getFileTimestamp(userId: String, url: String): Long =
            persistentManager.getTimestamp(userId)

    override fun setFileTimestamp(userId: String, timestamp: Long) =
            persistentManager.setTimestamp(userId, timestamp)
}
