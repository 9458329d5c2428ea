/*
 * Checks that custom fields written through CustomFieldsHolderImpl are kept per workspace id and
 * outlive the holder instance, and that clear removes them.
 */
package com.renvevex.lime.customfields

import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.customfields.data.TextCustomField
import com.renvevex.lime.customfields.storage.CustomFieldsHolderImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomFieldsHolderTest {
    @Test
    fun fieldsAreStoredPerWorkspaceAndSurviveANewHolder() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val field = TextCustomField("", 11, "Serial", null, true, false, "serial", 1, null, 2, "workbox")
        CustomFieldsHolderImpl(context).setCustomFields(7, listOf(field))

        // A fresh holder reads what the first one wrote, so the fields persist beyond the
        // instance, and the stored subclass and name come back.
        val read = CustomFieldsHolderImpl(context).getCustomFields(7)
        assertEquals(listOf(TextCustomField::class.java to "Serial"), read.map { it.javaClass to it.name })
        // A workspace with nothing stored gives an empty list rather than null.
        assertEquals(emptyList<Any>(), CustomFieldsHolderImpl(context).getCustomFields(8))
    }

    @Test
    fun clearedFieldsAreNotReturnedAgain() = runBlocking {
        val holder = CustomFieldsHolderImpl(ApplicationProvider.getApplicationContext())
        holder.setCustomFields(7, listOf(TextCustomField("", 11, "Serial", null, true, false, "serial", 1, null, 2, "workbox")))
        // After clear, the same holder returns an empty list for workspace 7.
        holder.clear()
        assertEquals(emptyList<Any>(), holder.getCustomFields(7))
    }
}
