/*
 * Robolectric tests for TouchImageView's matrix, using a 200 × 100 image in a 400 × 400 view. They
 * check the fitted scale and centring, that a requested zoom is clamped and reported to listeners,
 * and that a drag at zoom one does not move the fitted image.
 */
package com.talsatra.baseclient.views

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchImageViewTest {

    /**
     * The view's matrix is read into the nine floats that Matrix.getValues fills, indexed by the
     * Matrix constants.
     */
    private fun TouchImageView.values() = FloatArray(9).also { theMatrix.getValues(it) }

    @Test
    fun imageIsFittedThenZoomIsClampedAndReported() {
        val view = TouchImageView(ApplicationProvider.getApplicationContext())
        // The view is laid out at 400 × 400 before the image is set, so the image is fitted to a
        // known size.
        view.layout(0, 0, 400, 400)
        view.setImageDrawable(BitmapDrawable(view.resources, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
        // Fitted: twice the size, centred vertically.
        assertEquals(2f, view.values()[Matrix.MSCALE_X], 0f)
        // The fitted scale is the smaller of 400/200 and 400/100, which is 2. That makes the image
        // 400 × 200, leaving (400 − 200) / 2 = 100 px above it.
        assertEquals(100f, view.values()[Matrix.MTRANS_Y], 0f)

        var reported = 0f
        view.addOnZoomChangedListener { reported = it }
        view.setZoom(9f)
        // The listener receives the clamped zoom, not the 9 that was requested.
        assertEquals(TouchImageView.MAX_ZOOM, reported, 0f)
        // At scale 8 the image is 1600 px wide in a 400 px view. An offset of −600 leaves 600 px
        // beyond each side, half of the 1200 px surplus.
        assertEquals(8f, view.values()[Matrix.MSCALE_X], 0f)
        // The zoomed image still covers the view: no gap at the left or right edge.
        assertEquals(-600f, view.values()[Matrix.MTRANS_X], 0f)
    }

    @Test
    fun aDragAtZoomOneLeavesTheFittedImageCentred() {
        val view = TouchImageView(ApplicationProvider.getApplicationContext())
        view.layout(0, 0, 400, 400)
        view.setImageDrawable(BitmapDrawable(view.resources, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))

        // The move is 150 px right and 100 px down from the down event.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 200f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 350f, 300f, 0))
        // At zoom one the fitted image is exactly as wide as the view and only half as tall, so
        // the drag moves it neither sideways nor off its vertical centre at 100.
        assertEquals(0f, view.values()[Matrix.MTRANS_X], 0f)
        assertEquals(100f, view.values()[Matrix.MTRANS_Y], 0f)
    }
}
