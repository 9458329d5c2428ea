/*
 * Wraps StorageUtil calls on a user's local translation storage: checking for and unzipping the
 * downloaded archive, and deleting the translation directory or its extracted files. Each call is
 * keyed by userId and returns StorageUtil's success flag.
 */
package com.talsatra.translationrepository.datasource.archive

import android.content.Context
import com.talsatra.translationrepository.util.StorageUtil
import java.io.IOException
import timber.log.Timber

class ArchiveLocalDataSource(private val context: Context) {

    /**
     * IOException and SecurityException are logged and reported as false, so extractArchive then
     * skips unzipping instead of throwing.
     */
    private fun checkArchiveExist(userId: String): Boolean {
        return try {
            StorageUtil.getArchiveFile(context, userId).exists()
        } catch (ex: IOException) {
            Timber.e(ex)
            false
        } catch (ex: SecurityException) {
            Timber.e(ex)
            false
        }
    }

    fun extractArchive(userId: String): Boolean {
        return if (checkArchiveExist(userId))
            StorageUtil.unzipArchiveFile(context, userId)
        else {
            false
        }
    }

    fun cleanTranslations(userId: String): Boolean {
        return StorageUtil.cleanTranslationDirForUser(context, userId)
    }

    fun cleanExtractedTranslations(userId: String): Boolean {
        return StorageUtil.cleanExtractedTranslationsForUser(context, userId)
    }
}
