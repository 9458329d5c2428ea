/*
 * Loads a user's translations for a language as a string-to-string map by parsing, with Gson on
 * the IO dispatcher, the JSON text read through TranslationDataSource.
 */
package com.talsatra.translationrepository.repository

import com.talsatra.translationrepository.datasource.translation.TranslationDataSource
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class TranslationRepository(
    private val dataSource: TranslationDataSource,
    private val gson: Gson
) {

    /**
     * Built once so every parse targets Map<String, String>.
     */
    private val type: Type = object : TypeToken<Map<String, String>>() {}.type

    suspend fun loadTranslation(userId: String, lang: String): Map<String, String> {
        return withContext(Dispatchers.IO) {
            val translationsJson = dataSource.readTranslationFileForUserAndLang(userId, lang)

            if (translationsJson.isNullOrEmpty()) {
                return@withContext emptyMap()
            }

            // Malformed JSON is logged and yields an empty map, as a null or empty file does.
            // Other exceptions propagate.
            return@withContext try {
                gson.fromJson<Map<String, String>>(translationsJson, type)
            } catch (ex: JsonSyntaxException) {
                Timber.e(ex)
                emptyMap()
            }
        }
    }
}
