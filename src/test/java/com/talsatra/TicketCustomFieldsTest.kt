/*
 * Checks how a ticket's own field values merge with the organization's custom field definitions.
 * The test stores an organization configuration parsed with the user request manager's Gson. It
 * then builds tickets that carry only a text value for field 1. With these it queries TicketUtils
 * and the ticket itself for the merged field list, the mandatory-field check and the conversion
 * back to light fields.
 */
package com.talsatra

import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.common.model.LightListField
import com.talsatra.common.model.LightTextField
import com.talsatra.common.model.ListField
import com.talsatra.common.utils.TicketUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCommonApp::class)
class TicketCustomFieldsTest {

    /**
     * Ticket 3's only own field is text field 1, the same id as the organization's Description
     * field.
     */
    private fun ticketWithDescription(description: String) = Ticket(3).apply {
        fields = listOf(LightTextField().apply { id = 1; type = "TEXT"; value = description })
    }

    @Test
    fun aTicketTakesTheOrganizationFieldsWithItsOwnValues() {
        val config = RequestManager.getInstance().userRequestManager.gson.fromJson("""{"customFields":[
            {"id":1,"type":"TEXT","name":"Description","orderIndex":2,"mandatory":"MANDATORY_ON_CREATION"},
            {"id":2,"type":"LIST","name":"Site","orderIndex":1,"mandatory":"MANDATORY_ON_CLOSE"}]}""",
            OrganizationConfigurationResponse::class.java)
        PersistenceManager.getInstance().setOrganizationConfiguration(config, false)

        val fields = TicketUtils.getCustomFields(ticketWithDescription("Pump leaks"))
        // The merged list follows orderIndex, not JSON order: Site (orderIndex 1) precedes
        // Description (orderIndex 2), giving ids 2 then 1.
        assertEquals(listOf(2L, 1L), fields.map { it.id })
        assertTrue(fields[0] is ListField)
        // The ticket has no Site value, so the merged list field stays null.
        assertNull(fields[0].value)
        assertEquals("Pump leaks", ticketWithDescription("Pump leaks").description)

        // An empty mandatory text blocks creation; a missing list value blocks only closing.
        assertTrue(ticketWithDescription("Pump leaks").isAllMandatoryFieldsAreFilled(1, null))
        // A description made of a single space counts as empty for the creation check.
        assertFalse(ticketWithDescription(" ").isAllMandatoryFieldsAreFilled(1, null))
        // With 3 as the first argument, the Site field's MANDATORY_ON_CLOSE rule applies, and the
        // filled description alone no longer passes.
        assertFalse(ticketWithDescription("Pump leaks").isAllMandatoryFieldsAreFilled(3, null))

        val light = TicketUtils.convertToLightFields<com.talsatra.common.model.BaseField<*>>(fields)
        // Conversion keeps the merged order and maps each full field to its light type.
        assertEquals(listOf(LightListField::class.java, LightTextField::class.java), light.map { it.javaClass })
    }
}
