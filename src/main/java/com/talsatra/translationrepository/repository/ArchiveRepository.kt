/*
 * Combines the archive data sources into one update step: download a user's archive, clear
 * previously extracted translations, then unzip the new archive. It returns true only if both
 * download and extraction succeed. It also passes through removing the local translation directory
 * and checking that a remote URL exists.
 */
package com.talsatra.translationrepository.repository

import com.talsatra.translationrepository.datasource.archive.ArchiveLocalDataSource
import com.talsatra.translationrepository.datasource.archive.ArchiveRemoteDataSource
import timber.log.Timber

class ArchiveRepository(private val localDataSource: ArchiveLocalDataSource,
                        private val remoteDataSource: ArchiveRemoteDataSource) {

    fun download(userId: String, url: String): Boolean {
        Timber.d("start downloading remote file")
        // Local translations are wiped only after a successful download, and the new archive is
        // kept for extraction. The clean result is ignored.
        if (!remoteDataSource.downloadTranslationArchive(userId, url)) {
            Timber.d("failed while downloading translation file")
            return false
        }
        localDataSource.cleanExtractedTranslations(userId)
        // extractArchive returns false when the archive file is missing or unzipping fails.
        return if (localDataSource.extractArchive(userId)) {
            Timber.d("remote file was downloaded and extracted")
            true
        } else {
            Timber.d("failed while downloading translation file")
            false
        }
    }

    fun cleanLocalTranslations(userId: String): Boolean {
        return localDataSource.cleanTranslations(userId)
    }

    fun checkRemoteFileExists(url: String): Boolean {
        return remoteDataSource.checkRemoteFileExists(url)
    }
}
