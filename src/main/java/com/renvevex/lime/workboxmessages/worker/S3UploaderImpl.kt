/*
 * Copies an existing S3 object, or uploads the content behind a content URI, into a single bucket
 * and returns a CloudFront URL for the new object. Each call asks the credentials provider for
 * fresh session credentials and bucket settings, builds its own client on the IO dispatcher, and
 * throws when no credentials are available. The destination key is the organization base path,
 * normalized to end in "/", followed by a random UUID name with an extension taken from the MIME
 * type. Uploads also set the content type and AES-256 server-side encryption, plus the content
 * length when the provider or a file descriptor reports one.
 */
package com.renvevex.lime.workboxmessages.worker

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.amazonaws.auth.BasicSessionCredentials
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ObjectMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Locale
import java.util.UUID

class S3UploaderImpl(
    private val s3CredentialsProvider: S3CredentialsProvider,
) : S3Uploader {
    override suspend fun copy(
        context: Context,
        url: String,
        mimeType: String
    ): String = withContext(Dispatchers.IO) {
        Timber.d("copy url: $url")
        val s3Data = s3CredentialsProvider.s3Data()
            ?: throw IllegalArgumentException("S3 credentials not provided")
        val s3Credentials = BasicSessionCredentials(
            s3Data.s3Credentials.accessKeyId,
            s3Data.s3Credentials.secretAccessKey,
            s3Data.s3Credentials.sessionToken
        )

        val s3Region = RegionUtils.getRegion(s3Data.s3Config.bucketRegion)
        val s3BucketName = s3Data.s3Config.bucketName
        // A new client is built on every call, so updated credentials from the provider take
        // effect on the next copy or upload.
        val s3Client = AmazonS3Client(s3Credentials, s3Region)

        // Create the S3 file key
        val fileKey = generateFileKey(mimeType = mimeType)

        // Create S3 folder path
        val folderPath = generateFolderPathFromSubPath(
            subPath = s3Data.s3Config.organizationBasePath
        )
        // Strip the scheme and CloudFront host to get the source object key
        val sourceKey = url.replace("https://", "").replace("${s3Data.s3Config.cloudFront}/", "")
        Timber.d("sourceFile: $sourceKey")
        s3Client.copyObject(
            /* sourceBucketName = */ s3BucketName,
            /* sourceKey = */ sourceKey,
            /* destinationBucketName = */ s3BucketName,
            /* destinationKey = */ (folderPath + fileKey)
        )

        // The returned URL uses the same folder and key as the copy destination, so it points at
        // the new object, not at the source.
        return@withContext getS3CloudFrontUrl(s3Data.s3Config.cloudFront, folderPath, fileKey)
    }

    override suspend fun upload(
        context: Context,
        stringUri: String,
        mimeType: String
    ): String = withContext(Dispatchers.IO) {
        val s3Data = s3CredentialsProvider.s3Data()
            ?: throw IllegalArgumentException("S3 credentials not provided")
        val s3Credentials = BasicSessionCredentials(
            s3Data.s3Credentials.accessKeyId,
            s3Data.s3Credentials.secretAccessKey,
            s3Data.s3Credentials.sessionToken
        )

        val s3Region = RegionUtils.getRegion(s3Data.s3Config.bucketRegion)
        val s3BucketName = s3Data.s3Config.bucketName
        val s3Client = AmazonS3Client(s3Credentials, s3Region)
        val uri = Uri.parse(stringUri)

        // Create the S3 file key
        val fileKey = generateFileKey(mimeType = mimeType)

        // Create S3 folder path
        val folderPath = generateFolderPathFromSubPath(
            subPath = s3Data.s3Config.organizationBasePath
        )

        val metaData = ObjectMetadata()
        // Size comes from a provider query or a file descriptor, and is left unset when neither
        // gives one.
        val size = getSize(context, uri)
        // A size of 0 means unknown (see getSize), so the content length is set only when a
        // positive size was found.
        if (size > 0) {
            metaData.contentLength = size
        }
        metaData.contentType = mimeType
        metaData.sseAlgorithm = ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION

        // The stream is declared outside the try so that the finally block can close it even when
        // putObject throws.
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri)

            // Upload file to S3
            val putObjectResult =
                s3Client.putObject(
                    /* bucketName = */ s3BucketName,
                    /* key = */ folderPath + fileKey,
                    /* input = */ inputStream,
                    /* metadata = */ metaData
                )

            Timber.d("S3 upload result: $putObjectResult")
        } finally {
            inputStream?.close()
        }

        return@withContext getS3CloudFrontUrl(s3Data.s3Config.cloudFront, folderPath, fileKey)
    }

    /**
     * folderName is either empty or already ends in "/", so no separator is added before fileKey.
     */
    private fun getS3CloudFrontUrl(cloudFront: String, folderName: String, fileKey: String) =
        "https://$cloudFront/$folderName$fileKey"

    /**
     * For example, "image/png" gives "<uuid>.png", and a type unknown to MimeTypeMap falls back to
     * "<uuid>.jpg". The emptiness check only skips the dot when the mapping returns an empty
     * extension.
     */
    private fun generateFileKey(mimeType: String): String {
        var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        if (extension == null) {
            extension = "jpg"
        }
        var fileFinalKey: String = UUID.randomUUID().toString()
        if (!TextUtils.isEmpty(extension)) {
            fileFinalKey += "." + extension.lowercase(Locale.getDefault())
        }
        return fileFinalKey
    }

    /**
     * "org/abc" becomes "org/abc/", while "org/abc/" is unchanged. An empty path stays empty,
     * which places the object at the bucket root.
     */
    private fun generateFolderPathFromSubPath(subPath: String): String {
        return if (subPath.isNotEmpty() && !subPath.endsWith("/"))
            "$subPath/"
        else
            subPath
    }

    /**
     * Queries the provider first and uses the file descriptor only when the query returns no
     * cursor. Any exception from either path is logged, and the result is then 0.
     */
    private fun getSize(context: Context, uri: Uri): Long {
        try {
            val cursor = queryCursor(context, uri) ?: return getSizeFromDescriptor(context, uri)
            return cursor.use(::getCursorSize)
        } catch (e: Exception) {
            Timber.e(e)
        }
        return 0
    }

    /**
     * A missing file gives 0. AssetFileDescriptor reports -1 when its length is unknown, and the
     * caller's size > 0 check filters that out.
     */
    private fun getSizeFromDescriptor(context: Context, uri: Uri): Long {
        val fileDescriptor: AssetFileDescriptor? = try {
            // "r" is for using reading mode only
            context.contentResolver.openAssetFileDescriptor(uri, "r")
        } catch (e: FileNotFoundException) {
            Timber.e(e)
            null
        }
        return fileDescriptor?.use { it.length } ?: 0
    }

    private fun queryCursor(context: Context, uri: Uri): Cursor? {
        return context.contentResolver.query(uri, null, null, null, null)
    }

    /**
     * Reads COLUMN_SIZE from the first row. An empty cursor or a missing size column gives 0.
     */
    private fun getCursorSize(cursor: Cursor): Long {
        return if (!cursor.moveToFirst()) {
            0
        } else {
            cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
                .takeIf { it != -1 }
                ?.let(cursor::getLong)
                ?: 0
        }
    }
}
