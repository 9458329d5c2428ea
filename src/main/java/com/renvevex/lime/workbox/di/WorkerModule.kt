/*
 * A Dagger module that returns WorkManager.getInstance(context), the process-wide WorkManager,
 * wherever one is injected.
 */
package com.renvevex.lime.workbox.di

import android.content.Context
import androidx.work.WorkManager
import dagger.Module
import dagger.Provides

@Module
object WorkerModule {
    @Provides
    fun providesWorkManager(context: Context): WorkManager = WorkManager.getInstance(context)
}
