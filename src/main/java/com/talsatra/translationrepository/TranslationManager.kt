/*
 * Keeps one in-memory map of translation strings for a user and the device locale, filled in the
 * background and read synchronously by getTranslation. Each load coroutine fetches from
 * TranslationRepository, drops null values, swaps the result in under the map's lock, marks the
 * user current and calls the listener. A request matching the running load is ignored; a different
 * one cancels it.
 */
package com.talsatra.translationrepository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talsatra.translationrepository.datasource.translation.TranslationDataSource
import com.talsatra.translationrepository.repository.TranslationRepository
import com.google.gson.Gson
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import timber.log.Timber

object TranslationManager {

    /**
     * Load failures are only logged; the SupervisorJob keeps a failed load from cancelling the
     * scope, so later loads still launch.
     */
    private val errorHandler = CoroutineExceptionHandler { coroutineContext, throwable ->
        Timber.e(throwable, "error while ${coroutineContext.job}")
    }

    private val strategy = SupervisorJob()
    private val scope = CoroutineScope(strategy + Dispatchers.Default + errorHandler)
    private var job: Job? = null
    private var onTranslationLoadEventListener: OnTranslationLoadEventListener? = null
    /**
     * The progress fields describe the running load and are cleared when it completes; the current
     * fields describe the last completed one.
     */
    private var progressUserId: String? = null
    private var currentUserId: String? = null
    private var progressLanguage: String? = null
    private var currentLanguage: String? = null

    private val translations = hashMapOf<String, String>()

    private val languageChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver reloads nothing until one load has completed, since currentUserId is
            // set only at its end.
            currentUserId?.also {
                loadTranslations(it, context)
            }
        }
    }

    /**
     * After user A has loaded, a request for B is ignored; one for A reloads with the current
     * locale.
     */
    fun reloadTranslationsForUser(context: Context, userId: String) {
        // reload when no user is loaded yet or the same user is requested
        if (currentUserId == null || currentUserId == userId) {
            loadTranslations(userId, context)
        }
    }

    fun loadTranslations(userId: String, context: Context) {
        // Read on each call, so a changed locale no longer matches the running load and starts a
        // new one.
        val language = Locale.getDefault().toString()
        Timber.d("loadTranslations for user: $userId and language: $language")
        if (job?.isActive == true) {
            if (userId == progressUserId && progressLanguage == language) {
                Timber.d("skip starting new job with similar params")
                return
            } else {
                Timber.d("skip current job as we have another params")
                job?.cancel(CancellationException("Input parameters have been changed"))
            }
        }
        progressUserId = userId
        progressLanguage = language
        val repository = TranslationRepository(TranslationDataSource(context), Gson())
        job = scope.launch(CoroutineName("load-translations")) {
            // The map is emptied before fetching, so getTranslation returns defaults while a load
            // runs.
            synchronized(translations) { translations.clear() }
            val loaded = hashMapOf<String, String>()
            repository.loadTranslation(userId, language).forEach {
                it.value?.also { value -> loaded[it.key] = value }
            }
            synchronized(translations) {
                // Throws if this load was cancelled, so a superseded load neither replaces the map
                // nor marks itself current.
                ensureActive()
                translations.clear()
                translations.putAll(loaded)
            }
            progressUserId = null
            progressLanguage = null
            currentUserId = userId
            currentLanguage = language
            onTranslationLoadEventListener?.onTranslationLoad()
            Timber.d("translations were uploaded for user: $userId and language: $language")
        }
    }

    fun getTranslation(key: String?, defaultValue: String): String {
        Timber.d("getTranslation: $key default: $defaultValue")
        // A null key, a missing key or an empty stored value all yield defaultValue.
        return key?.let { synchronized(translations) { translations[it] } }?.takeIf { it.isNotEmpty() } ?: defaultValue
    }

    fun registerBroadcastReceiver(context: Context) {
        context.registerReceiver(
            languageChangedReceiver,
            IntentFilter(Intent.ACTION_LOCALE_CHANGED)
        )
    }

    fun setOnTranslationLoadEventListener(onTranslationLoadEventListener: OnTranslationLoadEventListener) {
        // Only one listener is kept; it is called from the load coroutine on Dispatchers.Default.
        this.onTranslationLoadEventListener = onTranslationLoadEventListener
    }

}
