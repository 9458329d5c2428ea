/*
 * Compares remote and local timestamps to decide on a sync, then stores the remote one locally.
 * shouldSync caches it by url for updateLocal to reuse.
 */
package com.talsatra.translationrepository.repository

import com.talsatra.translationrepository.datasource.timestamp.TimeStampDataSource
import timber.log.Timber

class TimestampRepository(private val localDataSource: TimeStampDataSource,
                              private val remoteDataSource: TimeStampDataSource) {

    private val remoteTimestamps: HashMap<String, Long> = HashMap()

    fun shouldSync(userId: String, url: String): Boolean {
        val remoteTimestamp = remoteDataSource.getFileTimestamp(userId, url)
        val localTimestamp = localDataSource.getFileTimestamp(userId, url)

        Timber.d("remote timestamp: $remoteTimestamp")
        Timber.d("local timestamp: $localTimestamp")

        remoteTimestamps[url] = remoteTimestamp

        // For example, remote 1700 and local 1500 give true. After updateLocal stores 1700, equal
        // values give false.
        return (remoteTimestamp > localTimestamp)
    }

    fun updateLocal(userId: String, url: String) {
        var timestamp = remoteTimestamps[url] ?: 0L
        // A missing or non-positive cached value triggers a fresh remote read.
        if (timestamp <= 0L) {
            timestamp = remoteDataSource.getFileTimestamp(userId, url)
        }
        localDataSource.setFileTimestamp(userId, timestamp)
    }
}
