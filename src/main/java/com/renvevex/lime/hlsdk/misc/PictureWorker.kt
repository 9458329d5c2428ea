/*
 * Runs image work for uploads and previews on the injected I/O dispatcher, so callers suspend
 * instead of blocking. Most methods pass the work, with the stored context, to the PictureManager
 * singleton: SVG to PNG streams, resized streams, thumbnails, in-memory encoding and temp files.
 * saveBitmap does the compression and file write itself, and resizing to a temp file goes to
 * ResourceManager.
 */
package com.renvevex.lime.hlsdk.misc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.renvevex.lime.hlsdk.di.SdkScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import timber.log.Timber

/* For saving image in local storage */
private const val QUALITY_MAX = 100

@SdkScope
class PictureWorker @Inject constructor(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher,
) {

    suspend fun convertSVGToBitmapAndGetInputStream(uri: Uri): InputStream? =
        withContext(ioDispatcher) {
            // If the SVG yields no bitmap, let is skipped and the caller gets null; otherwise the
            // bitmap goes to resizeAndGetInputStream as image/png.
            PictureManager.getInstance().createBitmapForUploadFromSVG(context, uri)
                ?.let { bitmap ->
                    PictureManager.getInstance().resizeAndGetInputStream(
                        bitmap,
                        "image/png"
                    )
                }
        }

    suspend fun getInputStreamFromUriTryResize(uri: Uri, mimeType: String): InputStream =
        withContext(ioDispatcher) {
            PictureManager.getInstance().getInputStreamFromUriTryResize(
                context, null,
                uri, mimeType
            )
        }

    suspend fun generateThumbnail(uri: Uri, mimeType: String): Bitmap? =
        withContext(ioDispatcher) {
            PictureManager.getInstance().generateThumbnail(null, uri, mimeType, context)
        }

    suspend fun generateVideoThumbnail(file: File, mimeType: String): Bitmap? =
        withContext(ioDispatcher) {
            PictureManager.getInstance().generateVideoThumbnail(file, mimeType)
        }

    suspend fun getInputStreamFromBitmap(bitmap: Bitmap, mimeType: String): InputStream =
        withContext(ioDispatcher) {
            // Passes the fixed 35 and mimeType, then wraps the returned byte array in an in-memory
            // stream, so nothing is written to disk.
            PictureManager.getInstance().getJpegByteArrayFromBitmap(
                bitmap,
                35, mimeType
            ).inputStream()
        }

    /** Save the bitmap as a temp file and return its uri  */
    suspend fun saveBitmap(bitmap: Bitmap, filename: String): Uri =
        withContext(ioDispatcher) {
            val pictureFile =
                PictureManager.getInstance().createTmpImageFile(context, filename)
            try {
                val bytes = ByteArrayOutputStream()
                // The whole image is compressed into memory at full quality and then written in
                // one call; use closes the file stream even if the write throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY_MAX, bytes)
                FileOutputStream(pictureFile).use { fileOutputStream ->
                    fileOutputStream.write(bytes.toByteArray())
                }
            } catch (ex: Exception) {
                // Errors are only logged, so the uri of the already created file is still returned
                // even if its content is empty or partial.
                Timber.e(ex)
            }
            PictureManager.getInstance().getUriForImage(context, pictureFile)
        }

    /** Resize the image at the given uri and save it as a temp file.  */
    suspend fun resizeImageAndSaveTempFile(uri: Uri): Uri =
        withContext(ioDispatcher) {
            ResourceManager.resizeImageAndSaveTempFile(context, uri)
        }
}
