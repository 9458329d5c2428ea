package com.renvevex.lime

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import standin.StandIns

/**
 * The Knowledge tab from the README's start, against the stand-ins (K1, K2): Ann opens the data file's folder, views
 * its image, goes back up to the root and searches for a name nothing has.
 */
@RunWith(KnowledgeTabTest.KnowledgeDevice::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
class KnowledgeTabTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun browseViewImageAndSearch() {
        val standins = folder.newFolder()
        StandIns(standins, File("stubs/standin/data.json"), 0).start()
        Device(standins).use { device ->
            device.start().run(listOf(*SIGN_IN, "back", "tap Knowledge",
                "wait Pumps", "tap Pumps", "wait P-4 cutaway", "tap P-4 cutaway", "back", "wait P-4 cutaway", "back",
                "wait Safety", "menu Search", "type search_src_text zzz", "wait No items match \"zzz\""))
            assertEquals("actions that failed", 0, device.failures)
        }
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class KnowledgeDevice(testClass: Class<*>) : DeviceRunner(testClass)
}
