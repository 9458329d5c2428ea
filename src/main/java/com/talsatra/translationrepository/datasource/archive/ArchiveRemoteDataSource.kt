/*
 * Downloads a user's translation archive over the given OkHttpClient into the file StorageUtil
 * names for that user, and checks whether a remote URL exists. The archive file must be created
 * first. A BinaryFileWriter over a FileOutputStream to that file then feeds a
 * BinaryFileDownloader, which is closed after the attempt.
 */
package com.talsatra.translationrepository.datasource.archive

import android.content.Context
import com.talsatra.translationrepository.util.BinaryFileDownloader
import com.talsatra.translationrepository.util.BinaryFileWriter
import com.talsatra.translationrepository.util.RemoteFileExistChecker
import com.talsatra.translationrepository.util.StorageUtil
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import timber.log.Timber

class ArchiveRemoteDataSource(private val context: Context,
                              private val client: OkHttpClient) {

    fun downloadTranslationArchive(userId: String, url: String): Boolean {
        return if (StorageUtil.createArchiveFile(context, userId)) {
            var downloader: BinaryFileDownloader
            try {
                downloader = BinaryFileDownloader(client, BinaryFileWriter(
                        FileOutputStream(StorageUtil.getArchiveFile(context, userId))))
            } catch (ex: Exception) {
                Timber.e(ex)
                return false
            }
            // Any exception from the download is logged and gives false. The finally block closes
            // the downloader on both paths, and true is returned only when download returns
            // normally.
            try {
                downloader.download(url)
                Timber.d("File for user $userId was downloaded!")
            } catch (ex: Exception) {
                Timber.e(ex)
                return false
            } finally {
                downloader.close()
            }
            true
        } else {
            false
        }
    }

    fun checkRemoteFileExists(url: String): Boolean {
        return RemoteFileExistChecker(client).checkRemoteFileExists(url)
    }
}
