package com.renvevex.lime.hlsdk.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.test.core.app.ApplicationProvider
import androidx.viewbinding.ViewBinding
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {

    /** Every binding in the build inflates its layout and finds each view it binds, by id and type. */
    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val context = ContextThemeWrapper(
            ApplicationProvider.getApplicationContext(),
            com.google.android.material.R.style.Theme_Material3_DayNight_NoActionBar,
        )
        val inflater = LayoutInflater.from(context)
        val dir = File(InCallStatsBinding::class.java.getResource("InCallStatsBinding.class")!!.toURI()).parentFile
        val bindings = dir.list()!!.filter { it.endsWith("Binding.class") }
            .map { Class.forName("com.renvevex.lime.hlsdk.databinding." + it.removeSuffix(".class")) }
            .filter { ViewBinding::class.java.isAssignableFrom(it) }
        assertTrue(bindings.size > 30)
        // bind() throws for a missing view or one of another type.
        for (binding in bindings) {
            binding.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
        }
    }
}
