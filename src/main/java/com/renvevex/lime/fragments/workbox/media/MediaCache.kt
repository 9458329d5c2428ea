/*
 * Fetches remote media into the app's cache directory and returns a file Uri, reusing a cached
 * file named from the message id and the MIME type's extension. downloadMedia first looks for that
 * final file, then streams into a uniquely named part file through download and renames it into
 * place, so the final name appears only after a completed download. Any failure returns null.
 * getSignedUrl is separate: it signs URLs for the configured S3 bucket when credentials and config
 * are available, and otherwise returns the URL unchanged.
 */
package com.renvevex.lime.fragments.workbox.media

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import com.talsatra.translationrepository.util.BinaryFileDownloader
import com.talsatra.translationrepository.util.BinaryFileWriter
import com.renvevex.lime.hlsdk.di.AppScope
import com.renvevex.lime.workboxmessages.worker.S3CredentialsProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import timber.log.Timber

@AppScope
class MediaCache @Inject constructor(
    private val context: Context,
    private val s3CredentialsProvider: S3CredentialsProvider,
    internal val customHttpClient: OkHttpClient,
) {
    /**
     * For example, "abc" with "image/png" gives "abc.png"; a null id or an unknown MIME type puts
     * the text "null" into the name.
     */
    private fun getFilename(messageUuid: String?, mimeType: String?): String {
        return "$messageUuid.${MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)}"
    }

    private val cacheDir
        get() = context.cacheDir

    suspend fun downloadMedia(url: String, mimeType: String?, messageUuid: String?) = withContext(Dispatchers.IO) {
        val file = File(cacheDir, getFilename(messageUuid, mimeType))
        if (file.exists()) {
            return@withContext Uri.fromFile(file)
        }
        // The random UUID gives each call its own part file, so two downloads of the same item
        // never write into one file.
        val partFile = File(cacheDir, "${file.name}.${UUID.randomUUID()}.part")
        if (!download(partFile, url)) {
            // Download failed
            return@withContext null
        }
        // If the rename fails, the part file is deleted so it does not stay in the cache.
        if (!partFile.renameTo(file)) {
            partFile.delete()
            return@withContext null
        }
        return@withContext Uri.fromFile(file)
    }

    /**
     * Returns true once the whole body is written and false on any exception, and always closes
     * the downloader.
     */
    private suspend fun download(file: File, url: String) = withContext(Dispatchers.IO) {
        var binaryFileDownloader: BinaryFileDownloader? = null
        try {
            val outputStream = FileOutputStream(file)
            binaryFileDownloader = BinaryFileDownloader(customHttpClient, BinaryFileWriter(outputStream))
            binaryFileDownloader.download(url)
            Timber.d("File for user $url was downloaded!")
            return@withContext true
        } catch (e: Exception) {
            Timber.e(e)
            // Drop the partial file so it is not served from the cache later
            file.delete()
            return@withContext false
        } finally {
            binaryFileDownloader?.close()
        }
    }

    fun getSignedUrl(url: String): String {
        val s3Credentials = s3CredentialsProvider.s3Data()?.s3Credentials
        val s3Config = s3CredentialsProvider.s3Data()?.s3Config

        // Signing happens only when both credentials and config exist and the URL contains the
        // bucket name.
        return if (s3Credentials != null && s3Config != null && url.contains(s3Config.bucketName)) {
            s3Credentials.getSignedUrl(url)
        } else {
            url
        }
    }
}
