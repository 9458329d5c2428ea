/*
 * Checks that the knowledge overall delta time kept by the persistence manager only grows when the
 * flag is true, can go down when it is false, and reads 0 after clear.
 */
package com.talsatra.common.managers

import com.talsatra.TestCommonApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCommonApp::class)
class PersistenceManagerTest {

    @Test
    fun theKnowledgeDeltaTimeIsKeptAndNeverMovesBackUnlessForced() {
        val persistence = PersistenceManager.getInstance()
        persistence.setKnowledgeOverallDeltaTime(1000, true)
        // This value is lower than the stored 1000 and the flag is true, so the test expects it to
        // be ignored.
        persistence.setKnowledgeOverallDeltaTime(900, true)
        assertEquals(1000, persistence.knowledgeOverallDeltaTime)

        persistence.setKnowledgeOverallDeltaTime(900, false)
        assertEquals(900, persistence.knowledgeOverallDeltaTime)

        persistence.clear()
        assertEquals(0, persistence.knowledgeOverallDeltaTime)
    }
}
