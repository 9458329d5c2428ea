/*
 * Timestamp source contract: read by userId and url, written by userId only.
 */
package com.talsatra.translationrepository.datasource.timestamp

const val DEFAULT_TIMESTAMP = 0L

interface TimeStampDataSource {
    fun getFileTimestamp(userId: String, url: String): Long
    fun setFileTimestamp(userId: String, timestamp: Long)
}
