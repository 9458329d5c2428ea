/*
 * Decides whether a user's translation archive has to be fetched again and records when it was.
 * The constructor builds the archive and timestamp repositories, and both share one OkHttpClient.
 * invoke first checks that the URL is usable and that the remote file exists. If it is,
 * handleCorrectUrl asks the timestamp repository whether to sync, downloads the file, and only
 * then stores the new local timestamp. Otherwise the user's local translations are cleaned.
 */
package com.talsatra.translationrepository.usecase

import android.content.Context
import com.talsatra.translationrepository.datasource.archive.ArchiveLocalDataSource
import com.talsatra.translationrepository.datasource.archive.ArchiveRemoteDataSource
import com.talsatra.translationrepository.datasource.timestamp.TimestampLocalDataSource
import com.talsatra.translationrepository.datasource.timestamp.TimestampRemoteDataSource
import com.talsatra.translationrepository.repository.ArchiveRepository
import com.talsatra.translationrepository.repository.TimestampRepository
import com.talsatra.translationrepository.util.RemoteFileModifiedTimeChecker
import com.talsatra.translationrepository.util.SharedPrefsManager
import okhttp3.OkHttpClient

internal class SyncTranslationArchiveUseCase(context: Context) {

    private val archiveRepository: ArchiveRepository

    private val timestampRepository: TimestampRepository

    init {
        // A single client serves both the archive download and the timestamp HEAD requests.
        val httpClient = OkHttpClient()

        val archiveLocalDataSource = ArchiveLocalDataSource(context)
        val archiveRemoteDataSource = ArchiveRemoteDataSource(context, httpClient)
        archiveRepository = ArchiveRepository(
            archiveLocalDataSource, archiveRemoteDataSource
        )

        val timestampLocalDataSource = TimestampLocalDataSource(SharedPrefsManager(context))
        val timestampRemoteDataSource = TimestampRemoteDataSource(RemoteFileModifiedTimeChecker(httpClient))
        timestampRepository = TimestampRepository(
            timestampLocalDataSource, timestampRemoteDataSource
        )
    }

    /**
     * Outcomes are success(true) when a download happened and success(false) when no sync was
     * needed. A failed download gives a failure. A null, empty or unreachable URL gives success
     * with whatever cleaning the local translations returned.
     */
    fun invoke(userId: String, url: String?): Result<Boolean> {
        return if (!url.isNullOrEmpty() && archiveRepository.checkRemoteFileExists(url)) {
            handleCorrectUrl(userId, url)
        } else {
            Result.success(archiveRepository.cleanLocalTranslations(userId))
        }
    }

    private fun handleCorrectUrl(userHashId: String, urlForDownload: String) = if (timestampRepository.shouldSync(userHashId, urlForDownload)) {
        val downloaded = archiveRepository.download(userHashId, urlForDownload)
            if (downloaded) {
                // The local timestamp is written only after a successful download, so a failed
                // download leaves the stored value unchanged.
                timestampRepository.updateLocal(userHashId, urlForDownload)
                Result.success(true)
            } else {
                Result.failure(IllegalStateException("File downloading failed"))
            }

    } else {
        Result.success(false)
    }
}
