/*
 * Checks delete mode on the step organizer screen and the step list it returns. Each test opens
 * ImageStepsActivity with a list of StepModel through openInDeleteMode, which switches to delete
 * mode and lays out the list. Each test then presses done and reads the ARG_DATA list from the
 * result intent.
 */
package com.talsatra.baseclient.activities.main_activity

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.activities.main_activity.ImageStepsActivity.StepModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class ImageStepsActivityTest {

    @Test
    fun deletingAStepRenumbersTheRestAndKeepsTheirLayers() {
        val activity = openInDeleteMode(arrayListOf(StepModel(1, "open"), StepModel(2, "turn"), StepModel(3, "close")))
        val list = activity.findViewById<RecyclerView>(R.id.image_steps_recycler)
        // Position 1 holds "turn", the second of the three steps.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.delete_step_checkbox).performClick()
        // Delete removes the checked step, and done then returns the remaining list.
        activity.findViewById<View>(R.id.image_steps_delete).performClick()
        activity.findViewById<View>(R.id.image_steps_done).performClick()

        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<StepModel>(ImageStepsActivity.ARG_DATA)!!
        assertEquals(listOf("open", "close"), result.map { it.text })
        // After step 2 is removed, the remaining steps are renumbered 1 and 2, while initialIndex
        // keeps their first numbers, 1 and 3.
        assertEquals(listOf(1, 2), result.map { it.newIndex })
        assertEquals(listOf(1, 3), result.map { it.initialIndex })
    }

    @Test
    fun aStepWithoutTextShownInDeleteModeComesBackWithoutText() {
        val activity = openInDeleteMode(arrayListOf(StepModel(1, "open"), StepModel(2, "")))
        activity.findViewById<View>(R.id.image_steps_done).performClick()

        val result = shadowOf(activity).resultIntent.getParcelableArrayListExtra<StepModel>(ImageStepsActivity.ARG_DATA)!!
        // A step with no text comes back as an empty string.
        assertEquals(listOf("open", ""), result.map { it.text })
    }

    private fun openInDeleteMode(steps: ArrayList<StepModel>): ImageStepsActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ImageStepsActivity::class.java)
            .putParcelableArrayListExtra(ImageStepsActivity.ARG_DATA, steps)
        val activity = Robolectric.buildActivity(ImageStepsActivity::class.java, intent).setup().get()

        activity.findViewById<View>(R.id.image_steps_delete_mode).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.image_steps_recycler)
        // Measuring and laying out the RecyclerView at 1000 by 2000 creates the view holders that
        // findViewHolderForAdapterPosition looks up.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        return activity
    }
}
