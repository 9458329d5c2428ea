/*
 * Timber DebugTree subclass that drops every log call and reports no log file.
 */
package com.renvevex.lime

import android.content.Context
import timber.log.Timber
import java.io.File

class HLDebugTree(context: Context) : Timber.DebugTree() {

    // Logging is disabled for this tree.
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
    }

    fun getLogFile(): File? {
        return null
    }
}
