package com.talsatra.translationrepository.datasource.translation

import android.content.Context
import com.talsatra.translationrepository.util.StorageUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TranslationDataSource(private val context: Context) {

    /**
     * Searching for translation file for user with id = userId for given language
     * If searching for full language didn`t get result,
     * then returns first file which starts with first part of that language
     */
    suspend fun readTranslationFileForUserAndLang(userId: String, language: String): String? {
        return withContext(Dispatchers.IO) {
            if (!StorageUtil.checkExactTranslationFileExist(context, userId, language)) {
                // Fallback, e.g. "en_US" gives languagePrefix = "en", and the first user directory whose
                // name starts with "en" is read. Which match wins follows the order StorageUtil
                // returns. No match gives null.
                val languagePrefix = language.split("_")[0]
                StorageUtil.getUsersTranslationDirectories(context, userId)
                    .firstOrNull { it.startsWith(languagePrefix) }?.let {
                        StorageUtil.readTranslationFileForUserFromDirectory(context, userId, it)
                    }
            } else {
                StorageUtil.readTranslationFileForUserAndLang(context, userId, language)
            }
        }
    }
}
