/*
 * Robolectric tests for the ticket task parser from ParseUtils. JSON is parsed into
 * KnowledgeBaseEntityDB, and the parser picks the subclass from the type label and, for actions,
 * from actionType. The tests check that a TAKE_IMAGE action stays the same subclass after a
 * serialise and parse round trip, that an action's value JSON carries its id, and that an unknown
 * type is rejected.
 */
package com.talsatra.common.gson

import com.google.gson.JsonParseException
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types.TakeImageTaskAction
import com.talsatra.common.utils.ParseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketTaskParserTest {

    private val parser = ParseUtils.getTicketTasksParser()

    /**
     * The declared target is the base type, so the concrete class of the result shows which
     * subclass the parser chose.
     */
    private fun parse(json: String) = parser.fromJson(json, KnowledgeBaseEntityDB::class.java)

    @Test
    fun anActionKeepsItsKindThroughAJobsExtras() {
        val action = parse("""{"type":"PROCEDURE_ACTION","actionType":"TAKE_IMAGE","name":"Photo of the valve"}""")
        assertTrue(action is TakeImageTaskAction)

        // The action is written with the same parser and read back. It must come back with the
        // same subclass and name.
        val again = parse(parser.toJson(action))
        assertTrue(again is TakeImageTaskAction)
        assertEquals("Photo of the valve", again.name)
        // Without an actionType the type label alone decides.
        assertTrue(parse("""{"type":"FOLDER","name":"Manuals"}""") is KnowledgeFolderEntityDB)
    }

    @Test
    fun aTakenImageWithoutAMessageTypeGoesIntoTheStepValues() {
        val action = parse("""{"type":"PROCEDURE_ACTION","actionType":"TAKE_IMAGE","id":31,"name":"Photo of the valve"}""") as TakeImageTaskAction
        // localImage is set to a file URI before valueJson is read.
        action.localImage = "file:///photo.jpg"
        // The value JSON carries the action's id, 31.
        assertEquals(31, action.valueJson.getInt("id"))
    }

    @Test(expected = JsonParseException::class)
    fun anUnknownTypeIsRejected() {
        // The expected JsonParseException in the annotation is the test's only check. The parse
        // result is never used.
        parse("""{"type":"SPREADSHEET"}""")
    }
}
