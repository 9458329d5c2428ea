package com.renvevex.lime

import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The Knowledge tab from the README's start, against the stand-ins: Ann opens the data file's folder, views
 * its image, goes back up to the root and searches for a name nothing has.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class KnowledgeTabTest : DeviceJobTest() {
    @Test
    fun browseViewImageAndSearch() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "tap Knowledge",
                "wait Pumps", "tap Pumps", "wait P-4 cutaway", "tap P-4 cutaway", "back", "wait P-4 cutaway", "back",
                "wait Safety", "menu Search", "type search_src_text zzz", "wait No items match \"zzz\"")
        }
    }
}
