/*
 * Provides Android file and media helpers: opening streams from network or content URIs, caching
 * them as files keyed by a resource id, saving copies to public storage, reading name, size and
 * MIME type from the content resolver, building JPEG previews of PDFs and SVGs, and writing EXIF
 * orientation and GPS tags. getInputStreamFromUrl is the common entry for reading, and
 * writeInputStreamToFile is the shared copy step for cache writes. The object keeps no mutable
 * fields; the only shared state is the cache files on disk, and any non-empty cache file is
 * treated as complete. Public-storage saving takes the MediaStore path on Android Q and above and
 * a direct file path below it.
 */
package com.renvevex.lime.hlsdk.misc

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.caverock.androidsvg.SVG
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.misc.image.BitmapOpenException
import com.renvevex.lime.hlsdk.misc.image.BitmapUtils
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

object ResourceManager {
    /**
     * Scales the seconds part to thousandths so it matches the "/1000" denominator written by
     * convertToDMS.
     */
    private const val MILLIS_BASE = 1000
    /**
     * Used for both the degree-to-minute and the minute-to-second steps, since each is a
     * sixty-fold split.
     */
    private const val SECONDS_IN_MINUTE = 60

    /**
     * Network URLs are fetched with OkHttp and every other URI goes through the ContentResolver.
     * The result is null for a non-successful response or any exception, so a network failure and
     * a missing file look the same. The caller owns the returned stream and must close it.
     */
    suspend fun getInputStreamFromUrl(
        context: Context,
        uri: Uri,
    ): InputStream? =
        withContext(Dispatchers.IO) {
            try {
                if (URLUtil.isNetworkUrl(uri.toString())) {
                    // A new client is built on every call, so no connection pool is shared between
                    // calls.
                    val client = OkHttpClient.Builder().build()
                    val request = Request.Builder().url(uri.toString()).build()
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        // The response is not closed here because the returned stream reads from
                        // its body.
                        response.body?.byteStream()
                    } else {
                        // Closes the failed response because nothing will read its body.
                        response.close()
                        null
                    }
                } else {
                    context.contentResolver.openInputStream(uri)
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Returns false when the source cannot be opened or an IOException occurs while creating or
     * copying. Other exception types from creating the output are not caught and reach the caller.
     */
    suspend fun saveToPublicFolder(
        context: Context,
        uri: Uri,
        mimeType: String,
        fileName: String = "",
    ): Boolean {
        try {
            // Get InputStream from Uri, handle HTTP URLs separately
            val inputStream = getInputStreamFromUrl(context, uri) ?: return false

            // Generate filename if not provided
            val finalFileName =
                fileName.ifEmpty {
                    "ATTACHMENT_" +
                        SimpleDateFormat(
                            "MM-dd-yyyy HH-mm-ss",
                            Locale.getDefault(),
                        ).format(Date()) +
                        "." + mimeType.split("/")[1]
                }

            // Create output stream
            val outputStream = createFileForDownload(context, finalFileName, mimeType)

            // Copy data from input to output stream
            if (outputStream != null && inputStream != null) {
                // The nested use blocks close both streams even if copyTo throws.
                inputStream.use { input ->
                    outputStream.use { output ->
                        input.copyTo(output)
                    }
                }
            } else {
                // Both streams are closed by hand on this path because the use blocks never ran.
                inputStream.close()
                outputStream?.close()
                return false
            }

            return true
        } catch (e: IOException) {
            Timber.e(e, "ANDRSDK-903 ${e.message}")
            return false
        }
    }

    /**
     * Checks the cache first, so an existing non-empty cache file is returned without opening the
     * source. Otherwise it downloads uri into that file. The result is null when no cache file can
     * be made, uri is null, or the download or write fails.
     */
    suspend fun saveResourceToCacheIfNotExist(
        context: Context,
        resourceId: String,
        uri: Uri?,
    ): Uri? =
        withContext(Dispatchers.IO) {
            try {
                // retrieve the filePath
                val cacheFile = PictureManager.getInstance().createCacheFile(context, resourceId) ?: return@withContext null

                // A zero-length file counts as missing, so an empty leftover from an earlier write
                // is downloaded again.
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    return@withContext Uri.fromFile(cacheFile)
                }

                // The null check on uri comes after the cache check, so a cached resource is still
                // found when no source URI is given.
                getInputStreamFromUrl(
                    context,
                    uri ?: return@withContext null,
                )?.let { inputStream ->
                    if (writeInputStreamToFile(inputStream, cacheFile)) {
                        return@withContext Uri.fromFile(cacheFile)
                    }
                    // Removes the partly written file so later calls do not treat a truncated file
                    // as a cache hit.
                    cacheFile.delete()
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            return@withContext null
        }

    /**
     * Exceptions from the resize or the copy are not caught here and propagate to the caller.
     */
    suspend fun resizeImageAndSaveTempFile(
        context: Context,
        uri: Uri,
    ): Uri =
        withContext(Dispatchers.IO) {
            // Uses the resolver type or the URI extension, falling back to image/png.
            val mimeType = getMimeType(context, uri)
            val inputStream =
                PictureManager.getInstance().getInputStreamFromUriTryResize(
                    context,
                    null,
                    uri,
                    mimeType,
                )
            val tempFile = PictureManager.getInstance().createTmpImageFile(context)

            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }
            return@withContext Uri.fromFile(tempFile)
        }

    /**
     * Uses the same cache file and the same non-empty test as saveResourceToCacheIfNotExist, but
     * never downloads.
     */
    suspend fun getCachedResource(
        context: Context,
        resourceId: String,
    ): Uri? =
        withContext(Dispatchers.IO) {
            try {
                val cacheFile =
                    PictureManager.getInstance().createCacheFile(context, resourceId)

                if (cacheFile?.exists() == true && cacheFile.length() > 0) {
                    return@withContext Uri.fromFile(cacheFile)
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
            return@withContext null
        }

    /**
     * Overwrites the resource's cache file with a quality-100 JPEG. Errors are only logged, so
     * callers cannot tell whether the file was written.
     */
    fun storeBitmap(
        context: Context,
        resourceId: String,
        bitmap: Bitmap,
    ) {
        try {
            val cacheFile =
                PictureManager.getInstance().createCacheFile(context, resourceId)
            // The whole JPEG is compressed into memory before the file is opened.
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            FileOutputStream(cacheFile).use { it.write(outputStream.toByteArray()) }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Returns the cache file's URI, or null on failure. The input stream is closed both by
     * writeInputStreamToFile and again in finally, and the second close only logs errors.
     */
    fun storeFile(
        context: Context,
        resourceId: String,
        inputStream: InputStream,
    ): Uri? =
        try {
            val cacheFile =
                PictureManager.getInstance().createCacheFile(context, resourceId)
            if (writeInputStreamToFile(inputStream, cacheFile)) {
                Uri.fromFile(cacheFile)
            } else {
                // Deleting the partial file keeps getCachedResource from reporting it as cached.
                cacheFile.delete()
                null
            }
        } catch (e: Exception) {
            Timber.e(e)
            null
        } finally {
            safeCloseInputStream(inputStream)
        }

    /**
     * Closes both the input and the file stream on every path. It returns true only when the whole
     * copy finished. File.outputStream truncates any existing content first.
     */
    internal fun writeInputStreamToFile(
        inputStream: InputStream,
        file: File,
    ): Boolean =
        try {
            inputStream.use { stream ->
                file.outputStream().use { fileOutputStream ->
                    stream.copyTo(fileOutputStream)
                }
            }
            true
        } catch (e: Exception) {
            Timber.e(e)
            false
        }

    /**
     * Opens the content URI and hands it to storeFile, discarding the resulting URI. It returns
     * silently when no stream can be opened.
     */
    fun storeData(
        context: Context,
        uri: Uri,
        resourceId: String,
    ) {
        try {
            val inputStream =
                context.contentResolver?.let { contentResolver ->
                    contentResolver.openInputStream(uri)
                } ?: return
            try {
                storeFile(context, resourceId, inputStream)
            } finally {
                // storeFile has already closed this stream; any error from the repeated close is
                // only logged.
                safeCloseInputStream(inputStream)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Logging instead of throwing keeps a close failure in a finally block from replacing the
     * exception already in flight.
     */
    private fun safeCloseInputStream(inputStream: InputStream?) {
        try {
            inputStream?.close()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Supplies the folder name used under Downloads and Pictures, read from the application label
     * resource.
     */
    private fun getApplicationName(context: Context): String =
        context.getString(context.applicationInfo.labelRes)

    /* Opens an output stream for a new file with the given name in the public storage */
    private fun createFileForDownload(
        context: Context,
        imageFileName: String,
        mimeType: String = "image/jpeg",
    ): FileOutputStream? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore is used on Q and above; older versions write a file path directly.
            createFileForDownloadQAndAbove(context, imageFileName, mimeType)
        } else {
            createFileForDownloadPreQ(context, imageFileName, mimeType)
        }

    /* Requires Build.VERSION_CODES.Q or higher for MediaStore.Downloads; the file is placed
        in Downloads under the application name */
    private fun createFileForDownloadQAndAbove(
        context: Context,
        imageFileName: String,
        mimeType: String,
    ): FileOutputStream? {
        // Inserts a Downloads row with this name, type and the relative path Download/<app name>,
        // then opens it for writing. The result is null if either the insert or the open returns
        // null. Closing the returned stream closes the descriptor.
        val contentResolver = context.contentResolver
        val contentValues =
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS +
                        File.separator + getApplicationName(context),
                )
            }
        val uri =
            contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                contentValues,
            )

        return uri?.let {
            val fileDescriptor = contentResolver.openFileDescriptor(it, "w")
            fileDescriptor?.let { descriptor ->
                ParcelFileDescriptor.AutoCloseOutputStream(
                    descriptor,
                )
            }
        }
    }

    /* Used below Build.VERSION_CODES.Q; writes the file directly next to the storage directory
        and lets the media scanner pick it up */
    @Suppress("DEPRECATION")
    private fun createFileForDownloadPreQ(
        context: Context,
        imageFileName: String,
        mimeType: String,
    ): FileOutputStream {
        // Only the parent directory of this path is used; the target file is rebuilt from that
        // parent and the name.
        val targetPath = getStorageDirectory(context, imageFileName)

        if (!targetPath.exists()) {
            Timber.w("Path did not exist. Creating path: ${targetPath.parent}")
            // Creates missing parents. If that fails, the FileOutputStream constructor below
            // throws FileNotFoundException, an IOException that saveToPublicFolder catches.
            targetPath.parent?.let { File(it).mkdirs() }
        }

        val image = File(targetPath.parent, imageFileName)
        // close is overridden so the media scanner indexes the file only after every byte has been
        // written and the stream closed.
        return object : FileOutputStream(image) {
            override fun close() {
                super.close()
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(image.absolutePath),
                    arrayOf(mimeType),
                    null,
                )
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getStorageDirectory(
        context: Context,
        imageFileName: String,
    ): File =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!, imageFileName)
        } else {
            File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES,
                ),
                "${getApplicationName(context)}${File.separator}$imageFileName",
            )
        }

    /**
     * Reads DISPLAY_NAME from the first row of a query over all columns. An empty string comes
     * back for an empty URI, a null resolver or cursor, a missing column, or any exception.
     */
    fun getNameFromUri(
        context: Context,
        uri: Uri,
    ): String =
        try {
            if (uri.toString().isEmpty()) {
                ""
            } else {
                val contentResolver = context.contentResolver
                if (contentResolver != null) {
                    val cursor: Cursor? =
                        contentResolver.query(uri, null, null, null, null)
                    if (cursor != null) {
                        cursor.use {
                            // On an empty cursor moveToFirst returns false, the getString call
                            // then throws, and the outer catch turns that into "".
                            cursor.moveToFirst()
                            val nameIndex =
                                cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                            if (nameIndex >= 0) {
                                cursor.getString(nameIndex)
                            } else {
                                ""
                            }
                        }
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            }
        } catch (_: Exception) {
            ""
        }

    /**
     * Reads OpenableColumns.SIZE from the first row and narrows it to Int. A null resolver or
     * cursor gives 0. Exceptions are not caught.
     */
    fun getSizeFromUri(
        context: Context,
        uri: Uri,
    ): Int =
        context.contentResolver
            ?.let { contentResolver ->
                val cursor: Cursor? =
                    contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    it.moveToFirst()
                    it.getLong(sizeIndex).toInt()
                }
            } ?: 0

    /**
     * The resolver's type wins. Otherwise the extension is mapped: a URI ending in photo.JPG
     * yields JPG, lowercased to jpg, which maps to image/jpeg. With no match, default is returned.
     */
    fun getMimeType(
        context: Context,
        uri: Uri,
        default: String = "image/png",
    ): String {
        var type = context.contentResolver?.getType(uri)
        if (type.isNullOrEmpty()) {
            MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.let {
                type =
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(
                            it.lowercase(Locale.getDefault()),
                        )
            }
        }
        return type ?: default
    }

    /**
     * Renders the first PDF page or an SVG into a quality-30 JPEG stored as the temp file
     * "preview_<resourceId>", and reuses that file when it is non-empty. Other MIME types give
     * null.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun getFilePreviewForResource(
        resourceId: String,
        uri: Uri,
        context: Context,
        mimeType: String,
    ): Uri? =
        withContext(Dispatchers.IO) {
            // The same fixed page is passed to getDocumentPage for every PDF.
            val pageNumber = 1
            val outputFile =
                PictureManager.getInstance().createTmpImageFile(context, "preview_$resourceId") ?: return@withContext null
            if (outputFile.exists() && outputFile.length() > 0) {
                return@withContext Uri.fromFile(outputFile)
            }
            // The source is cached before the MIME type is checked, so unsupported types are still
            // downloaded before null is returned. The SVG branch reads the original uri again
            // rather than this cached copy.
            val cachedUri = saveResourceToCacheIfNotExist(context, resourceId, uri) ?: return@withContext null
            try {
                val renderedBitmap =
                    when {
                        ExtensionConstants.isPDFMimeType(mimeType) -> {
                            PictureManager.getInstance().getDocumentPage(
                                pageNumber,
                                context,
                                PdfiumCore(context),
                                cachedUri,
                                "",
                            )
                        }

                        ExtensionConstants.isImageSVGMimeType(mimeType) -> {
                            createSVGPreview(context, uri)
                        }

                        else -> {
                            null
                        }
                    } ?: return@withContext null
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Quality 30 keeps preview files small.
                renderedBitmap.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream)
                byteArrayOutputStream.use { stream ->
                    FileOutputStream(outputFile).use { fileOutputStream ->
                        fileOutputStream.write(stream.toByteArray())
                    }
                }
                return@withContext Uri.fromFile(outputFile)
            } catch (e: Exception) {
                // Rendering or write errors give null without logging, and the cached source file
                // is left in place.
                return@withContext null
            }
        }

    @Suppress("TooGenericExceptionCaught")
    internal suspend fun createSVGPreview(
        context: Context,
        uri: Uri,
    ): Bitmap? =
        withContext(Dispatchers.IO) {
            try {
                getInputStreamFromUrl(context, uri)?.let {
                    val svg = SVG.getFromInputStream(it)
                    val drawable: Drawable = PictureDrawable(svg.renderToPicture())
                    val bitmap =
                        Bitmap.createBitmap(
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight,
                            Bitmap.Config.ARGB_8888,
                        )
                    val canvas = Canvas(bitmap)
                    // Fills with opaque white first so transparent areas come out white rather
                    // than black once the bitmap is saved as JPEG, which has no alpha.
                    canvas.drawColor(0xFFFFFFFF.toInt())
                    canvas.drawPicture((drawable as PictureDrawable).picture)
                    bitmap
                } ?: return@withContext null
            } catch (e: Exception) {
                return@withContext null
            }
        }

    /**
     * Maps PDF and video MIME types to their themed icons; any other type gets the generic file
     * icon.
     */
    fun getPlaceholderBasedOnMimeType(mimeType: String): Int =
        when {
            ExtensionConstants.isPDFMimeType(mimeType) -> {
                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_file_pdf_solid)
            }

            ExtensionConstants.isVideoMimeType(mimeType) -> {
                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_videocam)
            }

            else -> {
                ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_file_solid)
            }
        }

    /**
     * The authority is the package name plus ".hl.fileprovider"; it must match a FileProvider
     * declared in the manifest, or getUriForFile throws IllegalArgumentException.
     */
    fun getUriForFile(
        context: Context,
        file: File,
    ): Uri =
        FileProvider.getUriForFile(
            context,
            context.packageName + ".hl.fileprovider",
            file,
        )

    /**
     * Applies the rotation by writing currentRotation as an EXIF orientation tag into a temp copy
     * of the bytes. BitmapUtils then decodes the file and rotates the bitmap according to that
     * tag. It throws IOException if decoding yields null.
     */
    @Throws(IOException::class, BitmapOpenException::class)
    fun convertByteArrayToBitmap(
        context: Context,
        frozenImage: ByteArray,
        currentRotation: Int,
    ): Bitmap {
        val exifRotation = PictureManager.getInstance().getExifOrientationFromRotation(currentRotation)
        val rotatedImage = PictureManager.getInstance().createTmpImageFile(context)
        // The URI only points at the file path, so creating it before the bytes are written is
        // harmless.
        val rotatedUri = getUriForFile(context, rotatedImage)
        FileOutputStream(rotatedImage).use {
            it.write(frozenImage)
        }
        // saveAttributes rewrites the file in place and throws IOException if the image format
        // does not support saving EXIF.
        val exif = ExifInterface(rotatedImage.path)
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifRotation.toString())
        exif.saveAttributes()
        val bitmap =
            BitmapUtils.decodeBitmapSafely(context, rotatedUri) ?: throw IOException("Failed to decode bitmap")
        val decodedBitmap = BitmapUtils.rotateBitmapByExif(bitmap, context, rotatedUri)
        return BitmapUtils.rotateAndFlipBitmapInt(decodedBitmap.bitmap, decodedBitmap.degrees, false, false)
    }

    /**
     * Writes latitude and longitude as DMS rationals with hemisphere references. Only IOException
     * is caught.
     */
    fun addLocationToImage(
        filePath: String,
        latitude: Double,
        longitude: Double,
    ) {
        try {
            val exif = ExifInterface(File(filePath))

            // Convert latitude and longitude to EXIF-compatible format
            val latString = convertToDMS(latitude)
            val lonString = convertToDMS(longitude)
            Timber.d("addLocationToImage: $filePath with latitude: $latString and longitude: $lonString")
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latString)
            // The sign becomes the reference because convertToDMS drops it: -33.75 is written as
            // "33/1,45/1,0/1000" with reference "S".
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (latitude >= 0) "N" else "S")
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lonString)
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (longitude >= 0) "E" else "W")

            // Save the EXIF changes
            exif.saveAttributes()
        } catch (e: IOException) {
            Timber.e(e, "Error adding location to image")
        }
    }

    @Suppress("MagicNumber") // These are math conversions, not magic numbers
    private fun convertToDMS(coordinate: Double): String {
        val absCoordinate = abs(coordinate)
        val degrees = absCoordinate.toInt()
        val minutes = ((absCoordinate - degrees) * SECONDS_IN_MINUTE).toInt()
        val seconds = (((absCoordinate - degrees) * SECONDS_IN_MINUTE - minutes) * SECONDS_IN_MINUTE * MILLIS_BASE).toInt()
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d/1,%d/1,%d/1000", degrees, minutes, seconds)
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG, writes it to a new temp file and returns that
     * file's absolute path. IOException propagates to the caller.
     */
    @Throws(IOException::class)
    fun saveBitmapToFile(
        context: Context,
        imageBitmap: Bitmap,
    ): String {
        // Create a new temporary file and write the byte array to it
        val tempFile = PictureManager.getInstance().createTmpImageFile(context)

        val byteArray =
            PictureManager.getInstance().getJpegByteArrayFromBitmap(
                imageBitmap,
                100,
                "image/jpeg",
            )

        // Write bitmap to temp file
        FileOutputStream(tempFile).use {
            it.write(byteArray)
        }
        return tempFile.absolutePath
    }
}
