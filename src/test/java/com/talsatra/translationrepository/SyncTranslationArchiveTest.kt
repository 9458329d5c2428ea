/*
 * Drives the translation archive sync use case against a local HTTP server. The first test expects
 * a download on the first call and none on a repeat with the same id and URL. It then expects the
 * local archive to be deleted once the server answers 404. The second test expects a server error
 * on GET to give a failure result while an existing translations file stays in place.
 */
package com.talsatra.translationrepository

import androidx.test.core.app.ApplicationProvider
import com.talsatra.localServer
import com.talsatra.translationrepository.usecase.SyncTranslationArchiveUseCase
import com.talsatra.translationrepository.util.StorageUtil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTranslationArchiveTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun theArchiveIsDownloadedOnceUntilTheServerHasANewerOne() {
        val downloads = mutableListOf<String>()
        val server = localServer {
            // Only GET requests count as downloads; requests with other methods reach the same
            // handler but are not recorded.
            if (it.requestMethod == "GET") downloads += it.requestURI.path
            if (it.requestURI.path == "/lang.zip") 200 to "archive" else 404 to ""
        }
        val url = "http://localhost:${server.address.port}"
        val sync = SyncTranslationArchiveUseCase(context)

        assertEquals(Result.success(true), sync.invoke("7", "$url/lang.zip"))
        // The second call returns false, and the download list below confirms that no second GET
        // was made.
        assertEquals(Result.success(false), sync.invoke("7", "$url/lang.zip"))
        assertEquals(listOf("/lang.zip"), downloads)
        assertTrue(StorageUtil.getArchiveFile(context, "7").exists())

        // A missing remote archive removes the local translations.
        sync.invoke("7", "$url/gone.zip")
        assertFalse(StorageUtil.getArchiveFile(context, "7").exists())
        server.stop(0)
    }

    @Test
    fun aFailedDownloadKeepsTheLocalTranslations() {
        // Only GET fails here; other methods get 200, so just the download step fails.
        val server = localServer { if (it.requestMethod == "GET") 500 to "error" else 200 to "" }
        val translation = File(StorageUtil.getArchiveFile(context, "8").parentFile, "en/translations.json")
        translation.parentFile!!.mkdirs()
        translation.writeText("{}")

        val result = SyncTranslationArchiveUseCase(context).invoke("8", "http://localhost:${server.address.port}/lang.zip")
        assertTrue(result.isFailure)
        assertTrue(translation.exists())
        server.stop(0)
    }
}
