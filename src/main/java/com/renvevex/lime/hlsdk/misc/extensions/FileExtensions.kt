package com.renvevex.lime.hlsdk.misc.extensions

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import timber.log.Timber

/**
 * Copy the file for [this] Uri to a temp file.
 * If copying fails, the original Uri is returned.
 * @param context Context to be used to access the [Uri]
 * @return A new [Uri] to the temp file OR the original Uri passed in.
 */
fun Uri.copyToCache(context: Context): Uri {
    val file: File = try {
        // A null suffix gives a ".tmp" name. The file is not deleted here.
        File.createTempFile("temp", null)
    } catch (e: IOException) {
        Timber.e(e, "Failed to copy file to cache -> use same original Uri")
        return this
    }

    return try {
        // openInputStream may return null. The copy is then skipped and the Uri of an empty temp
        // file is returned, not the original.
        context.contentResolver.openInputStream(this).use {
            FileOutputStream(file).use { out ->
                it?.copyTo(out)
            }
        }
        Uri.fromFile(file)
    } catch (e: IOException) {
        Timber.e(e, "Failed to copy file to cache -> use same original Uri")
        this
    }
}
