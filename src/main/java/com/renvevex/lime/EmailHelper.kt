/*
 * Starts email intents. One shares the log file of the planted HLDebugTree as an attachment; the
 * other opens a mailto draft to the support address, with the app name in the subject.
 */
package com.renvevex.lime

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import timber.log.Timber

object EmailHelper {
    fun sendLogFileByEmail(context: Context) {
        // Nothing happens when no HLDebugTree is planted or when it has no log file.
        val debugTree = Timber.forest().find { it is HLDebugTree } as? HLDebugTree
        val logFile = debugTree?.getLogFile()
        if (logFile != null) {
            val contentUri = FileProvider.getUriForFile(context, "net.torvator.aristocrat.fileprovider", logFile)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Log File")
            intent.putExtra(Intent.EXTRA_TEXT, "Please find the attached log file.")
            intent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Without this grant, the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(intent, "Send Email"))
        }
    }

    /**
     * startActivity throws this when no app handles mailto, so callers must catch it.
     */
    @Throws(ActivityNotFoundException::class)
    fun sendFeedbackByEmail(context: Context) {
        val appName = context.resources.getString(context.applicationInfo.labelRes)

        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:" +
                    Uri.encode(context.getString(R.string.SUPPORT_EMAIL)) +
                    "?subject=" + Uri.encode(context.getString(R.string.SUPPORT_EMAIL_SUBJECT, appName)))
        }
        context.startActivity(intent)
    }
}
